// Stand-in for the RTSS runtime: a distributed map kept in this process, whose entries expire.
package com.ibm.tscc.rtss.distributed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalDistributedMap implements DistributedMap
{
   private static final Logger _logger = Logger.getLogger(LocalDistributedMap.class.getName());

   private static final class Entry
   {
      final Object value;
      final long expires; // Long.MAX_VALUE: never

      Entry(Object value, long expires)
      {
         this.value = value;
         this.expires = expires;
      }
   }

   private final Map<Object, Entry> _entries = new ConcurrentHashMap<Object, Entry>();
   private final long _checkFrequency;
   private volatile long _lastSweep = System.currentTimeMillis();

   /** checkFrequencyMillis: how often, at most, an access also removes every expired entry. */
   public LocalDistributedMap(long checkFrequencyMillis)
   {
      _checkFrequency = checkFrequencyMillis;
   }

   public void clear()
   {
      _entries.clear();
   }

   public boolean containsKey(Object key)
   {
      return live(key) != null;
   }

   public Object get(Object key)
   {
      Entry entry = live(key);
      return entry == null ? null : entry.value;
   }

   public Object put(Object key, Object value, int priority, int timeToLiveSeconds, Object[] dependencyIds)
   {
      Entry previous = live(key);
      long expires = timeToLiveSeconds > 0 ? System.currentTimeMillis() + timeToLiveSeconds * 1000L : Long.MAX_VALUE;
      _entries.put(key, new Entry(value, expires));
      if (_logger.isLoggable(Level.FINEST))
      {
         _logger.finest("put " + key + " for " + (timeToLiveSeconds > 0 ? timeToLiveSeconds + "s" : "ever"));
      }
      return previous == null ? null : previous.value;
   }

   /** The entry of key if it has not expired; an expired one is removed. */
   private Entry live(Object key)
   {
      long now = System.currentTimeMillis();
      if (now - _lastSweep >= _checkFrequency)
      {
         _lastSweep = now;
         int before = _entries.size();
         _entries.values().removeIf(e -> e.expires <= now);
         _logger.log(Level.FINEST, "sweep removed {0} expired entries", before - _entries.size());
      }
      Entry entry = key == null ? null : _entries.get(key);
      if (entry != null && entry.expires <= now)
      {
         _entries.remove(key, entry);
         return null;
      }
      return entry;
   }
}
