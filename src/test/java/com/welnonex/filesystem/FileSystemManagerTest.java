/*
 * Checks that text saved to a file reads back unchanged even when it is long enough to need more
 * than one read.
 */
package com.welnonex.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileSystemManagerTest {

	@Test
	public void textLongerThanOneReadComesBackWhole() {
		FileSystemManager files = new FileSystemManager(RuntimeEnvironment.getApplication(), true, false, false, true);
		// This is 1500 characters, four of every five outside ASCII.
		String text = "שלום ".repeat(300);
		assertTrue(files.saveStringToFile(text, "greeting.txt"));
		assertEquals(text, files.getStringFromFile("greeting.txt"));
	}
}
