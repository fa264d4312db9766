/*
 * Checks through the factory alone that only the id "RecordComponent" yields a component, and how
 * its set method stores each property. Known names land in fields, an unknown name is dropped
 * without error, and a time that does not parse as a whole number falls back to its default.
 */
package com.zenvinex.RecordComponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zenvinex.RecordComponent.stub.Component;

@RunWith(RobolectricTestRunner.class)
public class ComponentFactoryTest
{
	@Test
	public void loadsTheRecordComponentByIdAndNothingElse() {
		assertTrue(new ComponentFactory().createComponent("RecordComponent") instanceof RecordComponent);
		assertNull(new ComponentFactory().createComponent("VideoComponent"));
	}

	@Test
	public void setTakesEachPropertyAndIgnoresOthers() {
		Component component = new ComponentFactory().createComponent("RecordComponent");
		component.set("src", "/sdcard/mic.png");
		// Times arrive as text in seconds and are kept as ints; the recorder test shows maxtime 45
		// reaching the recorder as 45000 ms.
		component.set("mintime", "1");
		component.set("maxtime", "60");
		component.set("savedcallback", "onSaved");
		component.set("recording-tip", "松开结束");
		// color has no field, so this step only shows that an unknown name throws nothing.
		component.set("color", "red");
		RecordComponent record = (RecordComponent) component;
		assertEquals("/sdcard/mic.png", record.src);
		assertEquals(1, record.mintime);
		assertEquals(60, record.maxtime);
		assertEquals("onSaved", record.savedcallback);
		assertEquals("松开结束", record.recordTip);
	}

	@Test
	public void anUnparsableTimeGoesBackToItsDefault() {
		Component component = new ComponentFactory().createComponent("RecordComponent");
		component.set("mintime", "5");
		component.set("maxtime", "90");
		// The defaults 2 and 30 replace the earlier 5 and 90, so a bad value does not keep the
		// last good one; an empty string counts as bad.
		component.set("mintime", "five");
		component.set("maxtime", "");
		assertEquals(2, ((RecordComponent) component).mintime);
		assertEquals(30, ((RecordComponent) component).maxtime);
	}
}
