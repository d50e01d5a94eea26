/*
 * Defines a container node whose own static properties (size, background color, alarm page URL,
 * alarm text and alert text) are followed by dynamic input and output properties. Each dynamic
 * property can be tied by a composite link to a property of one of the node's children. Facet
 * lookups, exposed properties and child lookups all go through getCompositeLink, which scans
 * getLinks for a composite link whose other end is a child. setImportSchema passes a template
 * schema through buildNewSchema, which renumbers it after the static properties before the
 * superclass installs it. getExportSchema publishes the linked dynamic properties as clones with
 * fixed flags.
 */
package tridium.containers;

import java.util.Vector;

import tridium.foundation.DataSpecies;
import tridium.foundation.DsTable;
import tridium.foundation.FacetValues;
import tridium.foundation.IllegalChildException;
import tridium.foundation.dataspecies.DsColor;
import tridium.foundation.dataspecies.DsDimension;
import tridium.foundation.dataspecies.DsString;
import tridium.foundation.dataspecies.DsUrl;
import tridium.foundation.node.DynamicSchemaNode;
import tridium.foundation.node.DynamicSchemaUtil;
import tridium.foundation.node.Link;
import tridium.foundation.node.Node;
import tridium.foundation.node.NodeConst;
import tridium.foundation.node.NodeInfo;
import tridium.foundation.node.NodeProperty;

public class BundleNode
  extends DynamicSchemaNode
{

  ////////////////////////////////////////////////////////////////
  // Property Indices
  ////////////////////////////////////////////////////////////////

  public static final int FIRST_INDEX = 17;
  /**
   * The node's own static properties take indices 17 to 21; FIRST_INDEX + 4 is 21, so LAST_INDEX
   * equals ALERT_TEXT.
   */
  public static final int SIZE                = FIRST_INDEX + 0;
  public static final int BACKGROUND_COLOR    = FIRST_INDEX + 1;
  public static final int ALARM_PAGE_URL      = FIRST_INDEX + 2;
  public static final int ALARM_TEXT          = FIRST_INDEX + 3;
  public static final int ALERT_TEXT          = FIRST_INDEX + 4;
  public static final int LAST_INDEX          = FIRST_INDEX + 4;

  /**
   * Index 22 is the first slot after the static properties; buildNewSchema starts at
   * getStaticInfo().getLastIndex() + 1, which matches this value when the static info's last index
   * is LAST_INDEX.
   */
  public static final int FIRST_IO_INDEX = LAST_INDEX + 1;

  ////////////////////////////////////////////////////////////////
  // NodeInfo
  ////////////////////////////////////////////////////////////////

  protected static final NodeInfo nodeInfo = new NodeInfo(DynamicSchemaNode.nodeInfo, LAST_INDEX);
  /**
   * Adjusts a flag and the defaults on entries inherited from DynamicSchemaNode's info, then
   * registers the five own properties; facets bound size to 10..1500 and each text property to a
   * maximum of 255.
   */
  static
  {
    NodeProperty p;
    p = nodeInfo.property(6);  p.setFlag(1);
    p = nodeInfo.property(16); p.setDefaultValue(Node.genIconUrl("composite.gif"));
    p = nodeInfo.property(13); p.setDefaultValue(new DsString("Bundle"));
    p = nodeInfo.property(14); p.setDefaultValue(new DsString("Bundle"));

    nodeInfo.add(SIZE, "size", 34, 7, 4, NodeConst.DEFAULT_CONTAINER_SIZE ).addFacets().setMin(10.0F).setMax(1500.0F);
    nodeInfo.add(BACKGROUND_COLOR,   "backgroundColor", 29, 7, 4, NodeConst.DEFAULT_CONTAINER_BACKGROUND);
    nodeInfo.add(ALARM_PAGE_URL,     "alarmPageUrl", 64, 7, 4, new DsUrl());
    nodeInfo.add(ALARM_TEXT,         "alarmText", 9, 5, 4, new DsString()).addFacets().setMax(255.0F);
    nodeInfo.add(ALERT_TEXT,         "alertText", 9, 5, 4, new DsString()).addFacets().setMax(255.0F);
  }

////////////////////////////////////////////////////////////////
// Info
////////////////////////////////////////////////////////////////

  public String getType()
  {
    return "Bundle";
  }


  /** Return a list of all the views which can be displayed for this node.  */
  public int[] getViews()
  {
    // Views 0 to 3 plus view 25; getDefaultView picks view 0 from this list.
    return new int[] { 0,
                       1,
                       2,
                       3,
                       25};
  }

  public String getSummaryString()
  {
    // A plain bundle offers no summary text, while CompositeNode and GxPageNode return fixed
    // strings.
    return null;
  }

  public int getDefaultView()
  {
    return 0;
  }

  public int getNodeSpecFlags()
  {
    // Keeps every flag the superclass sets and adds bit 4.
    return super.getNodeSpecFlags() | 4;
  }


  ////////////////////////////////////////////////////////////////
  // Slots
  ////////////////////////////////////////////////////////////////

  public DsDimension getContainerSize()
  {
    return (DsDimension)get(SIZE);
  }


  public DsColor getContainerBackground()
  {
    return (DsColor)get(BACKGROUND_COLOR);
  }

  /**
   * These return property indices, not values, so callers can read or link the alarm and alert
   * slots by index.
   */
  public int getAlarmPageUrlProperty()
  {
    return ALARM_PAGE_URL;
  }

  public int getAlarmTextProperty()
  {
    return ALARM_TEXT;
  }

  public int getAlertTextProperty()
  {
    return ALERT_TEXT;
  }


  ////////////////////////////////////////////////////////////////
  // Node
  ////////////////////////////////////////////////////////////////

  public FacetValues getFacetValues(int propertyIndex)
  {
    // When the property is linked to a child's property, the facets come from that child property.
    // If there is no composite link, or the link's other node does not resolve, the superclass
    // facets are used.
    Link link = getCompositeLink(propertyIndex);
    if (link == null) return super.getFacetValues(propertyIndex);
    Node other = link.getResolvedOther();
    if (other == null) return super.getFacetValues(propertyIndex);
    return other.getFacetValues(link.getOtherProperty());
  }

  /**
   * Empty body: any child is accepted.
   */
  public void isChildLegal(Node child)
    throws IllegalChildException  {}


  public void execute()
  {
    // Walks from the static last index through the last index of the current info. Inputs are
    // read; outputs are also read, and an output whose type code is a priority value has the value
    // just read written back out.
    for (int i=getStaticInfo().getLastIndex(); i<=getInfo().getLastIndex(); i++)
    {
      NodeProperty propObj = property(i);
      if (propObj.isInput())
      {
        readInput(i, null);
      }

      if (propObj.isOutput())
      {
        readInput(i, null);
        if (DsTable.isPriorityValue(propObj.getTypeCode()))
        {
          DataSpecies priorityInput = get(i);
          writeOutput(i, priorityInput);
        }
      }
    }
  }

  public NodeProperty[] getExposedProperties()
  {
    // Only dynamic slots above the static last index count, and only those with a composite link
    // to a child; the result follows property index order.
    Vector vec = new Vector();
    NodeProperty[] props = properties();
    for(int i=getStaticInfo().getLastIndex()+1; i < props.length; i++)
      if ( getCompositeLink(i) != null )
        vec.addElement(props[i]);

    NodeProperty[] buf = new NodeProperty[vec.size()];
    vec.copyInto(buf);

    return buf;
  }

  public Link[] getCompositeLinks()
  {
    // Keeps links that are composite and whose other end is a child of this node, in getLinks
    // order; the array is empty when none qualify.
    Vector vec = new Vector();
    Link[] all = getLinks();
    for(int i=0; i<all.length; ++i)
    {
      Link link = all[i];
      if (isCompositeLink(link))
      {
        if (isOtherMyChild(link))
          vec.addElement(link);
      }
    }

    Link[] buf = new Link[vec.size()];
    vec.copyInto(buf);
    return buf;
  }

  public Link getCompositeLink(int thisProperty)
  {
    // Returns the first link on this property that is composite and points at a child, or null if
    // there is none; when several such links share a property, only the first is seen.
    Link[] all = getLinks();
    for( int i=0; i<all.length; ++i )
      if (all[i].getMyProperty() == thisProperty
          && isCompositeLink(all[i])&&isOtherMyChild(all[i]))
        return all[i];

    return null;
  }

  public int getCompositeChildHandle(int index)
  {
    Link link = getCompositeLink(index);
    // Returned when the property has no composite link; the value is Integer.MIN_VALUE + 1, not
    // -1.
    if (link == null) return -2147483647;
    return link.getOther();
  }

  public Node getCompositeChild(int index)
  {
    Link link = getCompositeLink(index);
    if (link == null) return null;
    // Resolves the linked child's handle through the prism lookup.
    return prism().lookup(link.getOther());
  }

  public int getCompositeChildPropertyIndex(int index)
  {
    Link link = getCompositeLink(index);
    // -1 when the property is not linked to a child.
    if (link == null) return -1;
    return link.getOtherProperty();
  }

  // returns the first that might match
  public Link getCompositeLink(Node sink, int sinkPropertyIndex)
  {
    // Matches on the other end's handle and property and on the composite test; unlike
    // getCompositeLink(int), it does not check that the other node is a child.
    Link[] all = getLinks();

    for( int i=0; i<all.length; ++i ) {
      final Link link = all[i];
      if (link.getOtherProperty() == sinkPropertyIndex &&
          sink.getHandle() == link.getOther() &&
          isCompositeLink(link))
          return link;
    }

    return null;
  }

  // returns the first that might match
  public NodeProperty getCompositeMyProperty(Node sink, int sinkPropertyIndex)
  {
    Link link = getCompositeLink(sink, sinkPropertyIndex);
    if (link == null)
      return null;
    // Maps the sink back to the index on this node that the link feeds.
    return property(link.getMyProperty());
  }

  public NodeProperty getMappingProperty(NodeProperty templateProp, String newName)
  {
    // Builds a fresh property with the template's type code and default under a new name, keeping
    // only the first element the builder returns. A template that reports input is built as an
    // input even if it is also an output; a template that is neither throws.
    int typeCode = templateProp.getTypeCode();
    DataSpecies defaultValue = templateProp.getDefaultValue();
    if (templateProp.isInput())
    {
        return DynamicSchemaUtil.buildInput(newName, typeCode, defaultValue, true, false)[0];
    }
    else if(templateProp.isOutput())
    {
      return DynamicSchemaUtil.buildOutput(newName, typeCode, defaultValue)[0];
    }
    throw new IllegalArgumentException("Non io props not supported");
  }

  public int getLastLinkedProperty()
  {
    // Returns the highest property index that has any link other than its composite link, counting
    // links that start at that index and links into it whose other end is this node; the result is
    // -1 when there are none. Example: a composite link on 22 and a plain link from 25 give 25.
    int lastPos = -1;

    NodeProperty[] props = properties();

    for(int i=0; i < props.length; i++)
    {
       Link compLink = getCompositeLink(i);

       // The links are fetched again for each index; one matching link is enough for an index, so
       // the inner loop breaks on it.
       Link[] all = getLinks();
       for(int j = 0; j < all.length; j++)
       {
          Link link = all[j];
          if (link.getMyProperty() == i)
          {
            if (link != compLink)
            {
              lastPos = i;
              break;
            }
          }
          else if (link.getOther() == getHandle() &&
                   link.getOtherProperty() == i)
          {
            if (link != compLink)
            {
              lastPos = i;
              break;
            }
          }
       }
    }
   return lastPos;
  }

  public NodeProperty[] buildNewSchema(NodeProperty[] templateProps)
  {
    Vector newProps = new Vector();
    // The same flag is passed to every input builder call; subclasses can override
    // buildInputDefaults to change it.
    boolean defaultInput = buildInputDefaults();

    for(int i=0; i < templateProps.length; i++)
    {
      NodeProperty p = templateProps[i];
      int typeCode = p.getTypeCode();
      DataSpecies defaultValue = p.getDefaultValue();
      NodeProperty[] newProp;

      if( p.isInput() )
      {
        newProp =
             DynamicSchemaUtil.buildInput(p.getName(),
                                          typeCode,
                                          defaultValue,
                                          true,
                                          defaultInput
                                          );
        // The first property built for this template sits one past the static last index plus the
        // count already built. Example: with a static last index of 21, a first input that builds
        // two properties takes 22 and 23, and a following output starts at 24. As a side effect,
        // the template object itself is renumbered.
        p.setIndex( getStaticInfo().getLastIndex() + newProps.size() + 1 );

      }
      else if( p.isOutput() )
      {
        newProp =
              DynamicSchemaUtil.buildOutput(p.getName(),
                                            typeCode,
                                            defaultValue);
       p.setIndex( getStaticInfo().getLastIndex() + newProps.size() + 1 );
      }
      else
      {
        throw new IllegalArgumentException("Only IO supported now");
      }

      // Every property built from this template gets consecutive indices starting at startIndex.
      int startIndex = p.getIndex();
      for(int j = 0; j < newProp.length; j++)
      {
        newProp[j].setIndex(startIndex + j);
        newProps.addElement(newProp[j]);
      }
    }

    NodeProperty[] buf = new NodeProperty[newProps.size()];
    newProps.copyInto(buf);
    return buf;
  }

  protected boolean buildInputDefaults()
  {
    return true;
  }

  public NodeProperty[] getExportSchema()
  {
    // Each exposed property is cloned before its flags are replaced, so the node's own property
    // objects keep theirs. Inputs get raw flags 32, outputs get 64, and a property that is neither
    // throws.
    NodeProperty[] expProps = getExposedProperties();
    for(int i = 0; i < expProps.length; i++)
    {
      expProps[i] = (NodeProperty)expProps[i].clone();
      NodeProperty p = expProps[i];
      if(p.isInput())
        p.assignFlagsRaw(32);
      else if(p.isOutput())
        p.assignFlagsRaw(64);
      else
        throw new IllegalStateException("Bad exposed prop: " + p);
    }
    return expProps;
  }

  public void setImportSchema(NodeProperty[] importSchema, int extensionTagNum)
  {
    // The schema is rebuilt and renumbered by buildNewSchema first, so the dynamic properties land
    // after the static ones when the superclass installs it.
    importSchema = buildNewSchema(importSchema);
    super.setImportSchema(importSchema, extensionTagNum);
  }

  /**
   * This overridable test, together with isOtherMyChild, is applied by every composite lookup;
   * isOtherMyChild checks the link's other handle against this node's children.
   */
  protected boolean isCompositeLink(Link link)
  {
    return link.isComposite();
  }

  protected boolean isOtherMyChild(Link link)
  {
    return isChild(link.getOther());
  }
  ////////////////////////////////////////////////////////////////
  // Misc
  ////////////////////////////////////////////////////////////////

  public NodeInfo getStaticInfo()  { return nodeInfo; }
}
