/*
 * Callback interface for table change notifications carried as TableEvent objects.
 */
package tridium.services.sql;

public interface TableListener
{
  void tableStateChanged(TableEvent e);
}
