package tridium.foundation.prism;

/**
 * A NodeTransactionListener listens for started and
 * finished NodeTransactions.
 */
public interface NodeTransactionListener
{
  /**
   * Called before any event of the transaction is processed.
   */
  void transactionProcessingBegin(NodeTransaction tx);
  
  /**
   * Called after processing of the transaction finishes.
   */
  void transactionProcessingEnd(NodeTransaction tx);
  
}
