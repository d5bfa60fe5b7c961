/*
 * Drives ImageLoaderManager.loadBitmap against a local HTTPS mock server. It checks three things:
 * the bitmap handed to the listener, the raw copy saved in the external cache directory, and any
 * compressed files in the luban_disk_cache folder. Each test queues responses first and then calls
 * load. load blocks by alternating TestApp.idle with short latch waits until onSuccess or onFailed
 * has fired. Generated random-pixel images give sizes that land reliably above or below a
 * compression threshold.
 */
package com.valvario.school.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.valvario.school.TestApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/** ImageLoaderManager.loadBitmap: images from the local HTTPS server, compressed through Luban. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderManagerTest {

  /**
   * load appends the file name to this base, so each request names the image it asks for.
   */
  private static final String URL = "https://www.school.example/img/";

  private Application app;
  private MockWebServer server;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // A new server per test, shut down in tearDown, so responses queued by one test cannot answer
    // another.
    server = TestApp.httpsServer();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  @Test
  public void largeImageIsSavedCompressedAndDecoded() throws Exception {
    byte[] png = image("png", 700, 700); // noise: about 1.4 MB, over the 1024 KB default
    // Guards the premise: if the PNG came out below the default limit, the compression assertions
    // would prove nothing.
    assertTrue(png.length > 1024 * 1024);
    serve(png);
    // A null threshold leaves the loader's default limit in force.
    Result result = load("photo.png", null);
    assertEquals(700, result.bitmap.getWidth());
    assertEquals(700, result.bitmap.getHeight());
    File[] saved = app.getExternalCacheDir().listFiles();
    assertEquals(1, saved.length);
    // The download is stored byte for byte, so the only cached file must equal the served PNG.
    assertArrayEquals(png, Files.readAllBytes(saved[0].toPath()));
    File[] compressed = compressed();
    assertEquals(1, compressed.length);
    // A smaller file in the compression folder shows a compressed copy was written, while the
    // decoded bitmap above keeps the full 700 by 700 size.
    assertTrue(compressed[0].length() < png.length);
  }

  @Test
  public void onlyImagesOverTheThresholdAndNoGifsAreCompressed() throws Exception {
    byte[] png = image("png", 60, 60);
    serve(png);
    // 60 by 60 noise stays under the default, so nothing is compressed.
    assertEquals(60, load("small.png", null).bitmap.getWidth());
    assertEquals(0, compressed().length);
    // Each load consumes one queued response, so the same body is queued again.
    serve(png);
    // With threshold 1, the same small PNG is compressed; the GIF check against 1024 bytes reads
    // that 1 as one kilobyte.
    assertEquals(60, load("small.png", 1).bitmap.getWidth());
    assertEquals(1, compressed().length);
    byte[] gif = image("gif", 80, 80);
    assertTrue(gif.length > 1024);
    serve(gif);
    assertEquals(80, load("anim.gif", 1).bitmap.getWidth());
    // The GIF is over the 1 KB threshold, yet the count stays at one: GIFs are decoded but not
    // compressed.
    assertEquals(1, compressed().length);
  }

  @Test
  public void failedRequestsReachOnFailed() throws Exception {
    // An error status with a body still ends in onFailed.
    server.enqueue(new MockResponse().setResponseCode(404).setBody("not found"));
    assertNotNull(load("missing.png", null).error);
    // The connection closes before any response, so there is no bitmap, only an error.
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
    Result dropped = load("dropped.png", null);
    assertNull(dropped.bitmap);
    assertNotNull(dropped.error);
    ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device: text decodes to null
    serve("not an image".getBytes());
    Result undecodable = load("text.png", null);
    assertNull(undecodable.bitmap);
    assertNotNull(undecodable.error);
    // A URL without scheme or host fails as well.
    assertNotNull(loadUrl("no url", null).error);
  }

  private File[] compressed() {
    // listFiles gives null while Luban has not yet created the folder; that maps to an empty array
    // so counts start at zero.
    File[] files = new File(app.getCacheDir(), "luban_disk_cache").listFiles();
    return files == null ? new File[0] : files;
  }

  private void serve(byte[] body) {
    server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
  }

  private static byte[] image(String format, int width, int height) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // Seeding with the width makes each size produce the same bytes on every run, and random RGB
    // values resist PNG and GIF compression, keeping files large.
    Random random = new Random(width);
    for (int x = 0; x < width; x++) {
      for (int y = 0; y < height; y++) {
        image.setRGB(x, y, random.nextInt());
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, format, out);
    return out.toByteArray();
  }

  private Result load(String name, Integer threshold) throws Exception {
    return loadUrl(URL + name, threshold);
  }

  private Result loadUrl(String url, Integer threshold) throws Exception {
    Result result = new Result();
    ImageLoaderManager.INSTANCE.loadBitmap(app, url, threshold,
        new ImageLoaderManager.OnLoadBitmapListener() {
          @Override
          public void onSuccess(Bitmap bitmap) {
            result.bitmap = bitmap;
            result.done.countDown();
          }

          @Override
          public void onFailed(Exception e) {
            result.error = e;
            result.done.countDown();
          }
        });
    // At most 200 rounds of 50 ms, about 10 seconds: idle runs tasks the loader posted to the main
    // looper, and the wait gives worker threads time.
    for (int i = 0; i < 200 && result.done.getCount() > 0; i++) {
      TestApp.idle();
      result.done.await(50, TimeUnit.MILLISECONDS);
    }
    // One more idle flushes work posted just after the latch reached zero.
    TestApp.idle();
    assertEquals("listener called", 0, result.done.getCount());
    return result;
  }

  /**
   * Written from the callback thread, hence volatile; the latch of one is released by whichever
   * callback runs.
   */
  private static class Result {
    final CountDownLatch done = new CountDownLatch(1);
    volatile Bitmap bitmap;
    volatile Exception error;
  }
}
