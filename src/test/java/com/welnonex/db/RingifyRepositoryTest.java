/*
 * Checks the queue of ringify jobs. Two jobs are added with their page files and come back oldest
 * first, with metadata and file paths intact. Deleting a job removes its own files only. Once the
 * queue is empty, reads give null rather than an empty array, and a second delete of the same job
 * fails.
 */
package com.welnonex.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.welnonex.communication.pojos.ringify.RingifySetMetaDataToSend;
import com.welnonex.db.RingifyRepository.RingifyJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RingifyRepositoryTest {

	@Test
	public void jobsComeOldestFirstAndEachLeavesWithItsFiles() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		RingifyRepository repository = new RingifyRepository(context);
		// Two pages belong to the first job and one to the second, all written in the app's files
		// folder.
		String page1 = page(context, "1ringify1.jpg"), page2 = page(context, "1ringify2.jpg"), page3 = page(context, "2ringify1.jpg");
		assertTrue(repository.addRingifyJob(metadata("Choir"), new String[] { page1, page2 }));
		assertTrue(repository.addRingifyJob(metadata("Book club"), new String[] { page3 }));
		assertEquals(2, repository.getRingifyJobs().length);

		RingifyJob first = repository.getNextRingifyJob();
		assertEquals("Choir", first.getMetadata().title);
		assertArrayEquals(new String[] { page1, page2 }, first.getFilesToSend());
		// Deleting the first job removes both its pages but leaves the second job's page in place.
		assertTrue(repository.deleteRingifyJob(first));
		assertFalse(new File(page1).exists());
		assertFalse(new File(page2).exists());
		assertTrue(new File(page3).exists());

		RingifyJob second = repository.getNextRingifyJob();
		assertEquals("Book club", second.getMetadata().title);
		assertTrue(repository.deleteRingifyJob(second));
		// The job is already gone, so deleting it again reports false.
		assertFalse(repository.deleteRingifyJob(second));
		assertNull(repository.getNextRingifyJob());
		assertNull(repository.getRingifyJobs());
	}

	private static RingifySetMetaDataToSend metadata(String title) {
		RingifySetMetaDataToSend metadata = new RingifySetMetaDataToSend();
		metadata.title = title;
		metadata.imagesnum = 1;
		return metadata;
	}

	/**
	 * Writes a two-byte file under the given name and returns its absolute path.
	 */
	private static String page(Context context, String name) throws Exception {
		File file = new File(context.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { (byte) 0xff, (byte) 0xd8 });
		}
		return file.getAbsolutePath();
	}
}
