/*
 * Declares a getter and setter for one arbitrary attached object.
 */
package com.drarenor.aiready.smartcompute.torridity.hyperobject;

public interface IAttachDataObject {
  Object getAttachDataObject();

  void setAttachDataObject(Object attachDataObject);
}
