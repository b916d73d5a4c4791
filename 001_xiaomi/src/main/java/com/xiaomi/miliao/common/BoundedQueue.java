package com.xiaomi.miliao.common;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * Implements a bounded-length queue.
 * 
 * @param <T>
 *            The type of elements in queue.
 */
public class BoundedQueue<T> implements Queue<T>, Serializable
{
    private static final long serialVersionUID = -4401467937845338151L;

    private int maxSize;
    /**
     * The underlying queue to store elements.
     */
    private Queue<T> underlyingQueue;

    /**
     * Creates a new BoundedQueue instance using the specified max size.
     * @param maxSize maximum number of objects the queue can hold.
     */
    public BoundedQueue(int maxSize)
    {
        this(null, maxSize);
    }

    /**
     * Creates a new BoundedQueue instance based on the specified underlying queue and max size.
     * @param maxSize maximum number of objects the queue can hold.
     * @param underlyingQueue queue to use for storing values
     */
    public BoundedQueue(Queue<T> underlyingQueue, int maxSize)
    {
        Validate.isTrue(maxSize > 0, "maxSize should > 0");
        this.maxSize = maxSize;
        this.underlyingQueue = underlyingQueue == null ? new LinkedList<T>() : underlyingQueue;
        this.checkMaxSize();
    }

    /**
     * Check the size of the queue.<br/>
     * If the queue is full, pull the first item which is also the oldest item out of the queue.
     */
    private void checkMaxSize()
    {
        while (this.underlyingQueue.size() > this.maxSize)
        {
            this.underlyingQueue.poll();
        }
    }

    /**
     * Inserts the specified element into this queue.
     * 
     * @param o
     *            The item to be inserted.
     * @return Returns true on success.
     */
    @Override
    public boolean add(T o)
    {
        boolean result = this.underlyingQueue.add(o);
        this.checkMaxSize();
        return result;
    }

    /**
     * Retrieves, but does not remove, the head of this queue and return it.
     * 
     * @return Returns the head of this queue.
     */
    @Override
    public T element()
    {
        return this.underlyingQueue.element();
    }

    /**
     * Inserts the specified element into this queue. The only difference is: If the item fails to be inserted into the
     * underlying queue, instead of throwing exception, the method signals by returning false.
     * 
     * @return Returns true when successfully insert the item into queue, while false otherwise.
     */
    @Override
    public boolean offer(T o)
    {
        boolean result = this.underlyingQueue.offer(o);
        this.checkMaxSize();
        return result;
    }

    /**
     * Retrieves, but does not remove, the head of this queue, return null if the queue is empty.
     * 
     * @return Returns the head of this queue.
     */
    @Override
    public T peek()
    {
        return this.underlyingQueue.peek();
    }

    /**
     * Retrieves and removes the head of this queue, return null if the queue is empty.
     * 
     * @return Returns result in the head of the queue.
     */
    @Override
    public T poll()
    {
        return this.underlyingQueue.poll();
    }

    /**
     * Retrieves and removes the head of this queue. This method differs from the poll method only in that it throws an
     * exception if this queue is empty.
     */
    @Override
    public T remove()
    {
        return this.underlyingQueue.remove();
    }

    /**
     * Adds all of the elements in the specified collection to this collection.
     */
    @Override
    public boolean addAll(Collection<? extends T> toBeAdded)
    {
        boolean result = this.underlyingQueue.addAll(toBeAdded);
        this.checkMaxSize();
        return result;
    }

    /**
     * Removes all objects from this collection.
     */
    @Override
    public void clear()
    {
        this.underlyingQueue.clear();
    }

    /**
     * Returns true if this collection contains the specified element.
     */
    @Override
    public boolean contains(Object item)
    {
        return this.underlyingQueue.contains(item);
    }

    /**
     * Returns true if the underlying collection contains all objects in the specified collection.
     */
    @Override
    public boolean containsAll(Collection<?> items)
    {
        return this.underlyingQueue.containsAll(items);
    }

    /**
     * Returns true if there are no elements in this collection.
     */
    @Override
    public boolean isEmpty()
    {
        return this.underlyingQueue.isEmpty();
    }

    /**
     * Creates an iterator over the underlying queue. If you do not write any code to remove an element using the
     * iterator directly, the system will not remove the element.
     * 
     * @return An iterator over the elements of this queue.
     */
    @Override
    public Iterator<T> iterator()
    {
        return this.underlyingQueue.iterator();
    }

    /**
     * Remove the specified item from the BoundedQueue.
     */
    @Override
    public boolean remove(Object itemToRemove)
    {
        return this.underlyingQueue.remove(itemToRemove);
    }

    /**
     * Removes items from the BoundedQueue that are in the specified collection.
     */
    @Override
    public boolean removeAll(Collection<?> itemsToRemove)
    {
        return this.underlyingQueue.removeAll(itemsToRemove);
    }

    /**
     * Only the items in this specified collection are retained in the BoundedQueue, the other items should be removed.
     */
    @Override
    public boolean retainAll(Collection<?> itemsToRetain)
    {
        return this.underlyingQueue.retainAll(itemsToRetain);
    }

    /**
     * Returns the number of elements in this collection. If this collection contains no elements, it returns zero.
     */
    @Override
    public int size()
    {
        return this.underlyingQueue.size();
    }

    /**
     * Turn the collection to an array. What need to tell is that this method does not remove objects from the
     * collection.
     */
    @Override
    public Object[] toArray()
    {
        return this.underlyingQueue.toArray();
    }

    /**
     * Turn the collection to an array. What need to tell is that this method does not remove objects from the
     * collection. If the array passed in is not large enough, a new array of the same runtime type is allocated and
     * returned.
     */
    @Override
    public <T> T[] toArray(T[] array)
    {
        return this.underlyingQueue.toArray(array);
    }

    @Override
    public String toString()
    {
        return "[" + StringUtils.join(this.underlyingQueue, ",") + "]";
    }
}
