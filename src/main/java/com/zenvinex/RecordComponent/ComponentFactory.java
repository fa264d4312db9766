/*
 * Builds a RecordComponent when the id is "RecordComponent" and returns null for any other id.
 */
package com.zenvinex.RecordComponent;

import com.zenvinex.RecordComponent.stub.Component;

public class ComponentFactory
{
	public Component createComponent(String id) {

    Component retValue = null;

    if (id.equals("RecordComponent"))
      retValue = new RecordComponent();

    return retValue;
	}

}
