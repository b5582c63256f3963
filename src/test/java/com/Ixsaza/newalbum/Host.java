package com.Ixsaza.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android, for the start and the tests: binds the real services for the screen, hands every
 * intent that the app starts to the real service, lets the loopers and background threads run, and gives the
 * shadow MediaPlayer and MediaMetadataRetriever what a device's decoder reads from an Ogg Vorbis track.
 */
final class Host
{
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final Map<String, Integer> lastStartIds = new HashMap<>();
	private static final Set<String> bound = new HashSet<>();
	private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();

	private Host()
	{
	}

	/** Opens the album screen as the launcher would, with its services bound. */
	static ActivityController<Audio604334> open(Intent intent)
	{
		reset();
		bind(AudioService.class, "com.Ixsaza.newalbum.audio.action.START");
		bind(AudioCacheService.class, "com.Ixsaza.newalbum.AudioCache.action.START");
		intent.setClassName(RuntimeEnvironment.getApplication(), Audio604334.class.getName());
		ActivityController<Audio604334> controller = Robolectric.buildActivity(Audio604334.class, intent).setup();
		idle();
		return controller;
	}

	/** Starts a new process: no broadcast receivers, cache maps or services of an earlier one. */
	static void reset()
	{
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
		services.clear();
		lastStartIds.clear();
		bound.clear();
		media.clear();
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				FileInputStream in = new FileInputStream(fd); // not closed: the fd stays the player's
				ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(in.getChannel().size() - offset, 1 << 20));
				in.getChannel().read(buffer, offset);
				return decode("fd:" + offset + ':' + System.identityHashCode(fd), buffer.array());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> media.containsKey(source) ? media.get(source) : read(source));
	}

	private static void bind(Class<? extends Service> type, String action)
	{
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), type);
		Service service = service(type);
		bound.add(type.getName());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
			new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
	}

	/** The running instance of a service, created as Android would on its first start or bind. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> type)
	{
		return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create()).get();
	}

	/** Hands the intents started since the last call to their services; an IntentService that is done is replaced. */
	private static boolean deliver() throws ClassNotFoundException
	{
		boolean delivered = false;
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if (controller != null && !bound.contains(name) && shadowOf(controller.get()).isStoppedBySelf()
				&& shadowOf(controller.get()).getStopSelfId() == lastStartIds.getOrDefault(name, 0)) {
				controller.destroy();
				services.remove(name);
			}
			service(Class.forName(name).asSubclass(Service.class));
			int startId = lastStartIds.merge(name, 1, Integer::sum);
			services.get(name).withIntent(intent).startCommand(0, startId);
			delivered = true;
		}
		return delivered;
	}

	/** Runs the main looper and the started services until a while passes with nothing to do. */
	static void idle()
	{
		until(() -> false, 0);
	}

	/** Runs the main looper and the started services until the condition holds; fails after ten seconds. */
	static void until(BooleanSupplier done)
	{
		if (!until(done, 10000)) {
			throw new AssertionError("timed out");
		}
	}

	private static boolean until(BooleanSupplier done, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		int quiet = 0;
		try {
			while (quiet < 5 || millis > 0) {
				shadowOf(Looper.getMainLooper()).idle();
				quiet = deliver() ? 0 : quiet + 1;
				if (done.getAsBoolean()) return true;
				if (millis > 0 && System.currentTimeMillis() > end) return false;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return false;
	}

	/** Reads a track from a path or URL, as a player would. */
	private static ShadowMediaPlayer.MediaInfo read(DataSource source)
	{
		String location = ReflectionHelpers.getField(source, "dataSource");
		try (InputStream in = location.startsWith("http") ? new URL(location).openStream() : Files.newInputStream(Paths.get(location))) {
			decode(location, in.readAllBytes());
			return media.get(source);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads an Ogg Vorbis track's length, nominal bitrate and comment tags, and gives them to the shadow player and
	 * metadata retriever under the key.
	 */
	static String decode(String key, byte[] b)
	{
		ByteArrayOutputStream headers = new ByteArrayOutputStream();
		long samples = 0;
		int pos = 0;
		for (int page = 0; pos + 27 <= b.length && new String(b, pos, 4).equals("OggS"); page++) {
			int segments = b[pos + 26] & 0xff, body = 0;
			for (int i = 0; i < segments; i++) body += b[pos + 27 + i] & 0xff;
			if (page < 3) headers.write(b, pos + 27 + segments, body);
			samples = Math.max(samples, le(b, pos + 6, 8));
			pos += 27 + segments + body;
		}
		byte[] h = headers.toByteArray();
		int duration = (int) (samples * 1000 / le(h, 12, 4));
		DataSource source = DataSource.toDataSource(key);
		media.put(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(le(h, 20, 4)));
		Map<String, Integer> keys = Map.of("TITLE", MediaMetadataRetriever.METADATA_KEY_TITLE, "ARTIST",
			MediaMetadataRetriever.METADATA_KEY_ARTIST, "ALBUM", MediaMetadataRetriever.METADATA_KEY_ALBUM, "DATE",
			MediaMetadataRetriever.METADATA_KEY_YEAR);
		int c = 37 + 4 + (int) le(h, 37, 4);
		for (long n = le(h, c, 4), i = 0; i < n; i++) {
			int length = (int) le(h, c + 4, 4);
			String[] tag = new String(h, c + 8, length).split("=", 2);
			if (keys.containsKey(tag[0])) ShadowMediaMetadataRetriever.addMetadata(source, keys.get(tag[0]), tag[1]);
			c += 4 + length;
		}
		return key;
	}

	private static long le(byte[] b, int at, int size)
	{
		long value = 0;
		for (int i = size - 1; i >= 0; i--) value = value << 8 | (b[at + i] & 0xff);
		return value;
	}
}
