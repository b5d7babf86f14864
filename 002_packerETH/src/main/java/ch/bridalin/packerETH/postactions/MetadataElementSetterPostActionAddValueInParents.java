package ch.bridalin.packerETH.postactions;

import ch.bridalin.darc.exceptions.MetadataElementSetterPostActionException;
import ch.bridalin.darc.mdconfig.MetadataElement;
import ch.bridalin.darc.mdconfig.MetadataElementInstance;
import ch.bridalin.darc.mdconfig.MetadataElementSetterPostAction;
import ch.bridalin.darc.mets.structmap.NodeAbstract;
import ch.bridalin.darc.mets.structmap.NodeFolder;

import java.util.List;

/**
 * This implementation of the MetadataElementSetterPostAction interface adds a (new) value of the MetadataElement with this post action
 * in the parent folder.<br>
 * If the new value is empty, the old value is replaced in the parent folder, unless a descendant of the parent still has it.
 */
public class MetadataElementSetterPostActionAddValueInParents implements MetadataElementSetterPostAction {

  /**
   * The parent is cast to NodeFolder. With no parent, nothing happens. Any failure is wrapped in
   * MetadataElementSetterPostActionException.
   */
  public void execute(String oldValue, String newValue, NodeAbstract context, MetadataElement metadataElement, int index) throws MetadataElementSetterPostActionException {
    String metadataAccessorName = metadataElement.getAccessorName();
    NodeFolder parent = (NodeFolder) context.getParent();
    if (parent != null) { // Only the direct parent is updated
      try {
        // A non-empty newValue is added in the parent folder if missing there
        if (newValue != null && !newValue.isEmpty()) {
          List<String> existingValues = parent.getAllDynamicMetadataValuesForName(metadataAccessorName);
          // The value is never duplicated: if the parent already holds newValue, it stays
          // unchanged.
          if (!existingValues.contains(newValue)) {
            if (existingValues.contains("")) { // An instance with no value has been provided for this metadataAccessorName, so fill it with the found {newValue}
              for (int valueIndex = 0; valueIndex < existingValues.size(); valueIndex++) {
                if (existingValues.get(valueIndex).equals("")) { // fill only the first empty instance
                  parent.setDynamicMetadataValueForName(metadataAccessorName, valueIndex, newValue);
                  break;
                }
              }
            } else {
              parent.addDynamicMetadataElementInstanceWithName(metadataAccessorName); // If NOT present, add the new instance AND use it to set the value
              // Re-read after adding, because the new instance is last. For example, two values
              // before means the new one is set at index 2.
              existingValues = parent.getAllDynamicMetadataValuesForName(metadataAccessorName); // Get new number of instances
              parent.setDynamicMetadataValueForName(metadataAccessorName, existingValues.size() - 1, newValue);
            }
          }
        } else { // {newValue} is empty: replace oldValue in the parent, unless a descendant still has it
          // Any descendant still holding oldValue ends the method and leaves the parent as it is.
          List<NodeAbstract> descendants = parent.getDescendants();
          for (NodeAbstract descendant : descendants) {
            List<String> existingValues = descendant.getAllDynamicMetadataValuesForName(metadataAccessorName);
            if (existingValues.contains(oldValue)) { // oldValue is still in use below the parent
              return;
            }
          }
          int selectedInstanceIndex = -1;
          int selectedValueIndex = -1;
          List<MetadataElementInstance> instances = parent.getDynamicMetadataElementInstances();
          for (int instanceIndex = 0; instanceIndex < instances.size(); instanceIndex++) {
            MetadataElementInstance instance = instances.get(instanceIndex);
            if (instance.getLevelMetadataElement().getMetadataElement().getAccessorName().equals(metadataAccessorName)) {
              selectedInstanceIndex = instanceIndex;
              List<String> values = instance.getLevelMetadataElement().getAllValuesFromNode(parent);
              for (int valueIndex = 0; valueIndex < values.size(); valueIndex++) {
                if (values.get(valueIndex).equals(oldValue)) {
                  selectedValueIndex = valueIndex;
                  break;
                }
              }
            }
          }
          // If oldValue is not in the parent, nothing is written. Otherwise that value is
          // overwritten with the empty newValue, not removed.
          if (selectedValueIndex > -1) {
            MetadataElementInstance instance = instances.get(selectedInstanceIndex);
            instance.getLevelMetadataElement().setValueInNode(selectedValueIndex, newValue, parent);
          }
        }
      } catch (Exception ex) {
        throw new MetadataElementSetterPostActionException(ex);
      }
    }
  }
}
