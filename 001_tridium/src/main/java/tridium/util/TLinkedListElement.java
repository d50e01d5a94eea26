/*
 * Element of a singly linked list that stores its successor and managing list.
 */
package tridium.util;

public interface TLinkedListElement
{
	TLinkedListElement getNext();
	void setNext(TLinkedListElement next);
	TLinkedListManager getLinkedListManager();
	void setLinkedListManager(TLinkedListManager listManager);
}
