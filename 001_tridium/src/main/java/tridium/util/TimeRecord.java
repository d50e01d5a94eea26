/*
 * Holds start and last times, both set to the creation time in milliseconds.
 */
package tridium.util;

class TimeRecord
{
   long start;
   long last;
   public TimeRecord()
   {
      last= start= System.currentTimeMillis();
   }
}
