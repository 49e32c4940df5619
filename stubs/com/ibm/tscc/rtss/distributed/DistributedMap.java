// Stand-in for the RTSS runtime: a map shared by the services, whose entries live for a limited time.
package com.ibm.tscc.rtss.distributed;

public interface DistributedMap
{
   void clear();

   /** True when key has an entry that has not expired. */
   boolean containsKey(Object key);

   /** The value of key, or null when there is none or it has expired. */
   Object get(Object key);

   /**
    * Stores value under key for timeToLiveSeconds (0 or less: no limit); returns the previous live value.
    * A local map has no size limit and no peers, so priority and dependencyIds (may be null) change nothing.
    */
   Object put(Object key, Object value, int priority, int timeToLiveSeconds, Object[] dependencyIds);
}
