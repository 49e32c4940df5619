// Stand-in for Eclipse Higgins configuration: describes a setting (name, type, sub-settings).
package org.eclipse.higgins.configuration.api;

import java.util.List;

public interface ISettingDescriptor
{
   String TYPE_MAP = "map";
   String TYPE_LIST = "list";
   String TYPE_STRING = "string";

   String getName();

   /** One of map, list, string. */
   String getType();

   /** Whether the setting may be absent (or null). */
   boolean isOptional();

   /** The descriptors of the settings inside a map; empty for others. */
   List<ISettingDescriptor> getSubSettingDescriptors();
}
