package tridium.foundation.util;

/**
 * Helpers for class names.
 */
public class ClassUtil
{

  /**
   * Return the class name without its package, e.g. "Station".
   */
  public static String getClassName(Class cls)
  {
    return getClassName(cls.getName());
  }

  /**
   * Return the part of a qualified class name after the last dot; an inner class keeps its
   * '$', e.g. "Station$AuthenticationEnum".
   */
  public static String getClassName(String className)
  {
    // A name with no dot gives lastIndexOf -1, so the whole name is returned.
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /**
   * Return the package of a qualified class name as a path that starts and ends with the
   * separator, e.g. "/tridium/web/schedule/" for "tridium.web.schedule.ScheduleServlet".
   */
  public static String getPackagePath(String className, char separator)
  {
    // The +1 keeps the last dot, which becomes the trailing separator. A name with no package,
    // such as "Foo", gives just the separator, "/".
    String pkg = className.substring(0, className.lastIndexOf('.') + 1);
    return separator + pkg.replace('.', separator);
  }

}
