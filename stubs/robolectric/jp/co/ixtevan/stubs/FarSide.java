/*
 * Stand-in for the far side of the phone: the cloud server's state (one room, its phone slots,
 * the address book of door/entrance stations, the server's recordings, auto-record and consent
 * flags) and the events the far side starts: a station rings, cancels, hangs up, transfers; the
 * server unregisters this phone; the consent page posts the user's answer. Also installs the
 * phone's devices Robolectric lacks: a pass-through video/avc decoder for ShadowMediaCodec and a
 * microphone (ShadowAudioRecord source) paced at the record's sample rate with a plain tone; a media
 * player (ShadowMediaPlayer) that plays the app's own sounds (res/raw WAV) for their length.
 *
 * The state starts fresh in each test (each new Application); install() is idempotent and is also
 * reached from every native stand-in, so calling it at test or host start is enough.
 */
package jp.co.ixtevan.stubs;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.ixtevan.util.SoundResources;

public final class FarSide {
    private FarSide() {
    }

    /** A phone slot of the room. */
    public static final class Slot {
        public String cliId;
        public String termNo;
        public String name;
        public boolean registered;

        public Slot(String cliId, String termNo, String name, boolean registered) {
            this.cliId = cliId;
            this.termNo = termNo;
            this.name = name;
            this.registered = registered;
        }
    }

    /** An address-book entry: kind 15 entrance, 1, 2, 8-12 door; codec 1 G.711 mu-law, 2 A-law. */
    public static final class Station {
        public String termNo;
        public String building;
        public String name;
        public int kind;
        public int unlock;
        public int codec = 1;
        public boolean video = true;
        /** Answer to a monitor request: 200, or e.g. 480/486 (busy), 603 (refused); 0 = no answer. */
        public int answer = 200;
        /** Priority of its calls: 1 normal, 2 urgent, 3 emergency. */
        public int priority = 1;

        public Station(String termNo, String building, String name, int kind, int unlock) {
            this.termNo = termNo;
            this.building = building;
            this.name = name;
            this.kind = kind;
            this.unlock = unlock;
        }
    }

    /** A recording on the server: media type 1 sound, 2 video, 3 both; time yyyyMMddHHmmss. */
    public static final class Recording {
        public String id;
        public String time;
        public String termNo;
        public int mediaType;
        public int duration;
        public boolean protect;

        public Recording(String id, String time, String termNo, int mediaType, int duration, boolean protect) {
            this.id = id;
            this.time = time;
            this.termNo = termNo;
            this.mediaType = mediaType;
            this.duration = duration;
            this.protect = protect;
        }
    }

    /** The server's state; tests may change any field. */
    public static final class State {
        public String baseUrl = "https://api.example/dev";
        public String mqttUrl = "ssl://mqtt.api.example:8883";
        public String roomCode = "R7Q2K9M4X8T6W1Z3";
        public String propId = "P1001";
        public String buildNo = "1";
        public String buildName = "Tower A";
        public String roomNo = "305";
        public String roomName = "Room 305";
        public final List<Slot> slots = new ArrayList<>();
        public final Map<String, Station> stations = new LinkedHashMap<>();
        public final List<Recording> recordings = new ArrayList<>();
        /** Auto recording 0 off / 1 on; consent 0 none, 1 agreed, 2 refused. */
        public int autoRec;
        public int consent;
        /** 200, or 402 (free trial over) / 405 (service stopped): answered to status, room list, registration. */
        public int status = 200;
        /** This many registrations are answered 423 (server busy) before the normal answer. */
        public int busyAnswers;
        /** When not 0, a registration is answered with this code (e.g. 412, 429). */
        public int registerResult;
        /** When not 0, a registration-info request is answered with this code (e.g. 500). */
        public int regiInfoResult;
        public int ringTime = 30;
        public int monitorTime = 30;
        public int talkTime = 60;

        public State() {
            slots.add(new Slot("CL0001", "51", "Phone 1", false));
            slots.add(new Slot("CL0002", "52", "Phone 2", true));
            slots.add(new Slot("CL0003", "53", "Phone 3", false));
            slots.add(new Slot("CL0004", "54", "Phone 4", false));
            add(new Station("1", "Tower A", "Entrance", 15, 1));
            add(new Station("11", "Tower A", "Front Door", 1, 2));
            add(new Station("12", "Tower A", "Back Door", 2, 0));
            Station garage = add(new Station("18", "Tower A", "Garage", 8, 1));
            garage.codec = 2;
            garage.video = false;
            recordings.add(new Recording("20250301091500", "20250301091500", "1", 3, 10, false));
            recordings.add(new Recording("20250302184210", "20250302184210", "11", 3, 8, true));
            recordings.add(new Recording("20250303120005", "20250303120005", "18", 1, 6, false));
        }

        private Station add(Station s) {
            stations.put(s.termNo, s);
            return s;
        }
    }

    /** Starts the state fresh if this is a new test and installs the devices; call at start. */
    public static void install() {
        Server.fresh();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(320 * 1024, 320 * 1024, (in, out) -> {
                    ByteBuffer frame = in.slice();
                    frame.limit(Math.min(in.remaining(), out.remaining()));
                    out.put(frame);
                    in.position(in.limit());
                }));
        ShadowAudioRecord.setSourceProvider(Voice::new);
        Context app = RuntimeEnvironment.getApplication();
        for (int id : SoundResources.getSoundIds()) {
            Resources r = app.getResources();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(wavMillis(r, id), 0);
            // 名前の URI (着信音) と番号の URI (MediaPlayer.create) の両方
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                    + r.getResourcePackageName(id) + '/' + r.getResourceTypeName(id) + '/' + r.getResourceEntryName(id))), info);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + '/' + id), info);
        }
    }

    /** The length of a WAV resource: data bytes / byte rate. */
    private static int wavMillis(Resources r, int id) {
        try (InputStream in = r.openRawResource(id)) {
            byte[] head = new byte[44];
            int n = in.read(head);
            ByteBuffer b = ByteBuffer.wrap(head, 0, n).order(ByteOrder.LITTLE_ENDIAN);
            return (int) (b.getInt(40) * 1000L / Math.max(b.getInt(28), 1));
        } catch (Exception e) {
            return 1000;
        }
    }

    public static State state() {
        Server.fresh();
        return Server.state;
    }

    /** A station calls this phone (23001). Returns the call's CID. */
    public static String ring(int termNo) {
        return Server.ring(String.valueOf(termNo));
    }

    /** The ringing station gives up (23004). Returns the CID, or null when nothing rings. */
    public static String cancel() {
        return Server.cancel();
    }

    /** The station of the current call hangs up (23003). Returns the CID or null. */
    public static String hangup() {
        return Server.hangup();
    }

    /** The current call is transferred to the next station of the address book (23008). */
    public static String transfer() {
        return Server.transfer(null);
    }

    /** The current call is transferred to that station (23008). Returns the new CID or null. */
    public static String transfer(int termNo) {
        return Server.transfer(String.valueOf(termNo));
    }

    /** The server drops this phone's registration and tells it so (29030). */
    public static void unregister() {
        Server.unregister();
    }

    /**
     * The consent page posts the user's answer; the consent state becomes 1 (agree) or 2.
     * Returns the URL of the page the post loads.
     */
    public static String consent(boolean agree) {
        return Server.consent(agree);
    }

    /** What the app set in the library since its last init(): "client:ID", "src:TOPIC", "dst:TOPIC". */
    public static List<String> library() {
        synchronized (Server.class) {
            return new ArrayList<>(Server.library);
        }
    }

    /** What the phone sent on that call ("24000:603", "24002:200", "23003", "30031", ...), in order. */
    public static List<String> sent(String cid) {
        synchronized (Server.class) {
            Server.Call c = Server.call(cid);
            return c == null ? new ArrayList<>() : new ArrayList<>(c.sent);
        }
    }

    /** Whether the phone has left the relay of that call (30031). */
    public static boolean left(String cid) {
        return Server.left(cid);
    }

    /** Microphone RTP packets carrying sound the stations received from the app (SRTP tag checked). */
    public static int micPackets() {
        return Media.micPackets.get();
    }

    /**
     * The phone's microphone: a plain 300 Hz tone, blocking reads paced at the sample rate; silence
     * while the phone's microphone is muted (AudioManager.setMicrophoneMute).
     */
    private static final class Voice implements ShadowAudioRecord.AudioRecordSource {
        private final AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        private final int rate;
        private long start = System.nanoTime();
        private long paced;
        private long n;

        Voice(AudioRecord record) {
            int r = record.getSampleRate();
            rate = r > 0 ? r : 8000;
        }

        private short next() {
            short v = (short) (4000 * Math.cos(2 * Math.PI * 300 * n++ / rate));
            return audio.isMicrophoneMute() ? 0 : v;
        }

        private void pace(int samples, boolean blocking) {
            if (!blocking) {
                start = System.nanoTime();
                paced = 0;
                return;
            }
            paced += samples;
            long wait = start + paced * 1_000_000_000L / rate - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public int readInShortArray(short[] a, int off, int len, boolean blocking) {
            pace(len, blocking);
            for (int i = 0; i < len; i++) {
                a[off + i] = next();
            }
            return len;
        }

        @Override
        public int readInByteArray(byte[] a, int off, int len, boolean blocking) {
            pace(len / 2, blocking);
            for (int i = 0; i + 1 < len; i += 2) {
                short s = next();
                a[off + i] = (byte) s;
                a[off + i + 1] = (byte) (s >> 8);
            }
            return len;
        }
    }
}
