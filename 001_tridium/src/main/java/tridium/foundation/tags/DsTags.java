package tridium.foundation.tags;

import tridium.foundation.DataSpecies;

/**
 * DsTags is the base of the data species that hold display labels for a point's values and
 * commands (DsBooleanEnumTags, DsIntegerEnumTags, DsBooleanCommandTags, DsIntegerCommandTags,
 * DsFloatCommandTags). FacetValues and the command builders take any of them through this type;
 * each subclass supplies its own fields, serialization and DataSpecies methods.
 */
public abstract class DsTags extends DataSpecies
{
}
