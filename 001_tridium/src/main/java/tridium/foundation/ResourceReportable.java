package tridium.foundation;

/**
* ResourceReportable is used to report system resource usage.
*
* @see ResourceReport
*/
public interface ResourceReportable
{

////////////////////////////////////////////////////////////////
// ResourceReportable
////////////////////////////////////////////////////////////////

    /**
* Return number of managed objects under this object.
*/
    int rrGetObjectCount();

    /**
* Report all this object's children to the specified
* resource report.
*/
    void rrReportChildren(ResourceReport rr);
}
