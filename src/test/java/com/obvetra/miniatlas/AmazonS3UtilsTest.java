/*
 * Runs the two AmazonS3Utils calls against OutsideServers started on a temporary bucket folder.
 * With no object there is neither an update nor a file. A new object is downloaded byte for byte,
 * and a later modification time shows up as an update again.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.OutsideServers;

@RunWith(RobolectricTestRunner.class)
public class AmazonS3UtilsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void checkForUpdatesIsTrueOnlyForANewObjectInAReachableBucket() throws Exception {
        File bucket = folder.newFolder();
        File object = new File(bucket, "content.sqlite");
        File database = app.getDatabasePath("content.sqlite");
        OutsideServers servers = new OutsideServers("", bucket).start();
        try {
            // With the bucket folder empty the object is missing, so there is no update, no
            // download and no local file.
            assertFalse(AmazonS3Utils.checkForUpdates(app));
            assertFalse(AmazonS3Utils.downloadDatabase(app));
            assertFalse(database.exists());

            Files.copy(new File("stubs/bucket/content.sqlite").toPath(), object.toPath());
            assertTrue(AmazonS3Utils.checkForUpdates(app));
            assertTrue(AmazonS3Utils.downloadDatabase(app));
            assertArrayEquals(Files.readAllBytes(object.toPath()), Files.readAllBytes(database.toPath()));
            // Right after the download the stored Last-Modified matches the header, so nothing is
            // new.
            assertFalse(AmazonS3Utils.checkForUpdates(app));

            // Moving the object's time one minute later changes its Last-Modified header, and that
            // alone makes an update.
            object.setLastModified(object.lastModified() + 60000);
            assertTrue(AmazonS3Utils.checkForUpdates(app));
        } finally {
            servers.stop();
        }
        // Once the servers stop, the failed connection reads as no update.
        assertFalse(AmazonS3Utils.checkForUpdates(app));
    }
}
