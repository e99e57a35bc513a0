/*
 * Tab descriptor of type "TypeInput" with order 1, optionally built from a stored data map.
 * createPersistable delegates to createComponent, so the persistable it returns is a new
 * TypeInputComponent for this descriptor.
 */
package t3.eldanex.mongodb.querybuilder;

import java.util.Map;

import t3.utils.tabs.ComponentParams;
import t3.utils.tabs.Persistable;
import t3.utils.tabs.TabDescriptorBase;

public class TypeInputField extends TabDescriptorBase {

  public TypeInputField() {
  }

  public TypeInputField(Map data) {
    super(data);
  }

  @Override
  public int getOrder() {
    return 1;
  }

  @Override
  public String getType() {
    return "TypeInput";
  }

  public TypeInputComponent createComponent(ComponentParams dtp) {
    return new TypeInputComponent(this, dtp);
  }

  @Override
  public Persistable createPersistable(ComponentParams dtp) {
    return createComponent(dtp);
  }
}
