package tridium.foundation.dataspecies;

/**
  * A {@code DsFloatSource} represents any data species which can provide a floating point
  * value. Species which represent numbers or numeric sets are good
  * candidates for this interface.
  *
  *
  */
public interface DsFloatSource
{


    /**
      * @return the value
     */
    public float getFloat();

    /**
      * @param v  the value to set
     */
    public void setFloat(float v);
}
