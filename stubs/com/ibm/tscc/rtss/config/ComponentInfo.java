// Stand-in for the RTSS runtime: the address of a preferences item (component/sub-component/item).
package com.ibm.tscc.rtss.config;

public class ComponentInfo
{
   private final String _component;
   private final String _subComponent;
   private String _itemName;

   public ComponentInfo(String component, String subComponent)
   {
      this(component, subComponent, null);
   }

   public ComponentInfo(String component, String subComponent, String itemName)
   {
      _component = component;
      _subComponent = subComponent;
      _itemName = itemName;
   }

   public String getComponent() { return _component; }
   public String getSubComponent() { return _subComponent; }
   public String getItemName() { return _itemName; }
   public void setItemName(String itemName) { _itemName = itemName; }

   public String toString()
   {
      return _component + "/" + _subComponent + (_itemName == null ? "" : "/" + _itemName);
   }
}
