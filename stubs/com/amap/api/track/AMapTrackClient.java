// Replaces the AMap track SDK and its service (not served by any registry): the client, with the service kept in process.
package com.amap.api.track;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.track.query.model.AddTerminalRequest;
import com.amap.api.track.query.model.AddTerminalResponse;
import com.amap.api.track.query.model.AddTrackRequest;
import com.amap.api.track.query.model.AddTrackResponse;
import com.amap.api.track.query.model.BaseResponse;
import com.amap.api.track.query.model.DistanceRequest;
import com.amap.api.track.query.model.DistanceResponse;
import com.amap.api.track.query.model.HistoryTrackRequest;
import com.amap.api.track.query.model.HistoryTrackResponse;
import com.amap.api.track.query.model.LatestPointRequest;
import com.amap.api.track.query.model.LatestPointResponse;
import com.amap.api.track.query.model.OnTrackListener;
import com.amap.api.track.query.model.ParamErrorResponse;
import com.amap.api.track.query.model.Point;
import com.amap.api.track.query.model.QueryTerminalRequest;
import com.amap.api.track.query.model.QueryTerminalResponse;
import com.amap.api.track.query.model.QueryTrackRequest;
import com.amap.api.track.query.model.QueryTrackResponse;
import com.amap.api.track.query.model.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AMapTrackClient {

    // lifecycle status codes
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_ALREADY_STARTED = 1;
    private static final int STATUS_NOT_STARTED = 2;
    private static final int STATUS_UNKNOWN = 3;

    // the service: service id -> terminal id -> terminal; one counter gives terminal and track ids
    private static final Map<Long, Map<Long, Terminal>> sServices = new HashMap<>();
    /**
     * In this stub, terminals and tracks live only in static maps of this process and vanish with
     * it, and one counter starting at 1 numbers both. In the AMap track SDK they are kept and
     * numbered by AMap's track service.
     */
    private static long sNextId = 1;
    private static boolean sPrivacyShown;
    private static boolean sPrivacyAgreed;

    private static class Terminal {
        final String name;
        final Map<Long, List<Point>> tracks = new LinkedHashMap<>();

        Terminal(String name) {
            this.name = name;
        }
    }

    private final LocationManager mLocationManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnTrackLifecycleListener mLifecycleListener;
    private OnCustomAttributeListener mAttributeListener;
    private int mGatherInterval = 5;
    private TrackParam mTrackParam;
    private long mTrackId;
    private boolean mGathering;

    private final Runnable mGather = new Runnable() {
        @Override
        public void run() {
            // This stub takes fixes only from the device's last known GPS location, polled on the
            // main looper every gather interval, rather than from the SDK's own location
            // gathering.
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            List<Point> points = sServices.get(mTrackParam.getSid()).get(mTrackParam.getTid()).tracks.get(mTrackId);
            // a fix already stored is not stored again
            if (location != null && points != null
                    && (points.isEmpty() || points.get(points.size() - 1).getTime() != location.getTime())) {
                Map<String, String> props = mAttributeListener == null ? null : mAttributeListener.onTrackAttributeCallback();
                points.add(new Point(location, props == null ? null : new HashMap<>(props)));
            }
            mHandler.postDelayed(this, mGatherInterval * 1000L);
        }
    };

    public AMapTrackClient(Context context) {
        if (!sPrivacyShown || !sPrivacyAgreed) {
            throw new IllegalStateException("privacy not shown or not agreed: call updatePrivacyShow and updatePrivacyAgree first");
        }
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        sPrivacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        sPrivacyAgreed = isAgree;
    }

    /**
     * A fixed version string, unlike the AMap track SDK, which reports its own release.
     */
    public static String getVersion() {
        return "1.0.0";
    }

    // seconds; points are stored in process, so there is no packing for upload
    public void setInterval(int gatherInterval, int packInterval) {
        mGatherInterval = gatherInterval;
    }

    // the in-process service has no upload cache, no location mode other than the device's and no network protocol
    public void setCacheSize(int cacheSize) {
    }

    public void setLocationMode(int locationMode) {
    }

    public void setProtocolType(int protocolType) {
    }

    public void setTrackId(long trackId) {
        mTrackId = trackId;
    }

    public long getTrackId() {
        return mTrackId;
    }

    public void setOnTrackListener(OnTrackLifecycleListener listener) {
        mLifecycleListener = listener;
    }

    public void setOnCustomAttributeListener(OnCustomAttributeListener listener) {
        mAttributeListener = listener;
    }

    /**
     * Every callback here runs synchronously on the caller's thread before the method returns. In
     * the AMap track SDK, binding the background service and starting a track report later, so
     * callers relying on that ordering behave differently.
     */
    public void startTrack(TrackParam param, OnTrackLifecycleListener listener) {
        mLifecycleListener = listener;
        listener.onBindServiceCallback(STATUS_SUCCESS, "service bound");
        if (mTrackParam != null) {
            listener.onStartTrackCallback(STATUS_ALREADY_STARTED, "track already started");
            return;
        }
        Map<Long, Terminal> terminals = sServices.get(param.getSid());
        Terminal terminal = terminals == null ? null : terminals.get(param.getTid());
        if (terminal == null || !terminal.tracks.containsKey(param.getTrackId())) {
            listener.onStartTrackCallback(STATUS_UNKNOWN, "unknown service, terminal or track");
            return;
        }
        mTrackParam = param;
        mTrackId = param.getTrackId();
        listener.onStartTrackCallback(STATUS_SUCCESS, "track started");
    }

    public void stopTrack(TrackParam param, OnTrackLifecycleListener listener) {
        if (mTrackParam == null || mTrackParam.getSid() != param.getSid() || mTrackParam.getTid() != param.getTid()) {
            listener.onStopTrackCallback(STATUS_NOT_STARTED, "track not started");
            return;
        }
        if (mGathering) {
            stopGather(mLifecycleListener);
        }
        mTrackParam = null;
        mLifecycleListener = listener;
        listener.onStopTrackCallback(STATUS_SUCCESS, "track stopped");
    }

    public void startGather(OnTrackLifecycleListener listener) {
        mLifecycleListener = listener;
        if (mTrackParam == null) {
            listener.onStartGatherCallback(STATUS_NOT_STARTED, "track not started");
        } else if (mGathering) {
            listener.onStartGatherCallback(STATUS_ALREADY_STARTED, "gather already started");
        } else {
            mGathering = true;
            mHandler.postDelayed(mGather, mGatherInterval * 1000L);
            listener.onStartGatherCallback(STATUS_SUCCESS, "gather started");
        }
    }

    public void stopGather(OnTrackLifecycleListener listener) {
        if (!mGathering) {
            listener.onStopGatherCallback(STATUS_NOT_STARTED, "gather not started");
            return;
        }
        mGathering = false;
        mHandler.removeCallbacks(mGather);
        listener.onStopGatherCallback(STATUS_SUCCESS, "gather stopped");
    }

    /**
     * Queries and additions answer from the in-process maps at once instead of through a network
     * request to the track service, so no network failure can occur in this stub.
     */
    public void addTerminal(AddTerminalRequest request, OnTrackListener listener) {
        Map<Long, Terminal> terminals = sServices.get(request.getSid());
        if (terminals == null) {
            terminals = new LinkedHashMap<>();
            sServices.put(request.getSid(), terminals);
        }
        if (findTerminal(terminals, request.getName()) > 0) {
            listener.onCreateTerminalCallback(new AddTerminalResponse(BaseResponse.PARAM_ERROR, "terminal name exists", 0));
            return;
        }
        long tid = sNextId++;
        terminals.put(tid, new Terminal(request.getName()));
        listener.onCreateTerminalCallback(new AddTerminalResponse(BaseResponse.SUCCESS, "success", tid));
    }

    public void addTrack(AddTrackRequest request, OnTrackListener listener) {
        Terminal terminal = terminal(request.getSid(), request.getTid(), listener);
        if (terminal != null) {
            long trid = sNextId++;
            terminal.tracks.put(trid, new ArrayList<Point>());
            listener.onAddTrackCallback(new AddTrackResponse(trid));
        }
    }

    public void queryTerminal(QueryTerminalRequest request, OnTrackListener listener) {
        Map<Long, Terminal> terminals = sServices.get(request.getSid());
        if (terminals == null) {
            listener.onParamErrorCallback(new ParamErrorResponse("unknown service " + request.getSid()));
            return;
        }
        listener.onQueryTerminalCallback(new QueryTerminalResponse(findTerminal(terminals, request.getName())));
    }

    public void queryLatestPoint(LatestPointRequest request, OnTrackListener listener) {
        Terminal terminal = terminal(request.getSid(), request.getTid(), listener);
        if (terminal != null) {
            Point latest = null;
            for (Track track : tracks(terminal, Long.MIN_VALUE, Long.MAX_VALUE)) {
                Point last = track.getPoints().get(track.getCount() - 1);
                if (latest == null || last.getTime() > latest.getTime()) {
                    latest = last;
                }
            }
            listener.onLatestPointCallback(new LatestPointResponse(latest));
        }
    }

    public void queryDistance(DistanceRequest request, OnTrackListener listener) {
        Terminal terminal = terminal(request.getSid(), request.getTid(), listener);
        if (terminal != null) {
            double distance = 0;
            for (Track track : tracks(terminal, request.getStartTime(), request.getEndTime())) {
                distance += track.getDistance();
            }
            listener.onDistanceCallback(new DistanceResponse(distance));
        }
    }

    public void queryHistoryTrack(HistoryTrackRequest request, OnTrackListener listener) {
        Terminal terminal = terminal(request.getSid(), request.getTid(), listener);
        if (terminal != null) {
            double distance = 0;
            List<Point> points = new ArrayList<>();
            for (Track track : tracks(terminal, request.getStartTime(), request.getEndTime())) {
                distance += track.getDistance();
                points.addAll(track.getPoints());
            }
            points.sort((a, b) -> Long.compare(a.getTime(), b.getTime()));
            listener.onHistoryTrackCallback(new HistoryTrackResponse(points.size(), distance,
                    page(points, request.getPage(), request.getPageSize())));
        }
    }

    public void queryTerminalTrack(QueryTrackRequest request, OnTrackListener listener) {
        Terminal terminal = terminal(request.getSid(), request.getTid(), listener);
        if (terminal != null) {
            List<Track> tracks = tracks(terminal, request.getStartTime(), request.getEndTime());
            listener.onQueryTrackCallback(new QueryTrackResponse(tracks.size(),
                    page(tracks, request.getPage(), request.getPageSize())));
        }
    }

    private static long findTerminal(Map<Long, Terminal> terminals, String name) {
        for (Map.Entry<Long, Terminal> entry : terminals.entrySet()) {
            if (entry.getValue().name.equals(name)) {
                return entry.getKey();
            }
        }
        return 0;
    }

    private static Terminal terminal(long sid, long tid, OnTrackListener listener) {
        Map<Long, Terminal> terminals = sServices.get(sid);
        if (terminals == null) {
            listener.onParamErrorCallback(new ParamErrorResponse("unknown service " + sid));
            return null;
        }
        Terminal terminal = terminals.get(tid);
        if (terminal == null) {
            listener.onParamErrorCallback(new ParamErrorResponse("unknown terminal " + tid));
        }
        return terminal;
    }

    // the tracks of a terminal that have points in [start, end], each with those points
    private static List<Track> tracks(Terminal terminal, long start, long end) {
        List<Track> tracks = new ArrayList<>();
        for (Map.Entry<Long, List<Point>> entry : terminal.tracks.entrySet()) {
            List<Point> points = new ArrayList<>();
            for (Point point : entry.getValue()) {
                if (point.getTime() >= start && point.getTime() <= end) {
                    points.add(point);
                }
            }
            if (!points.isEmpty()) {
                tracks.add(new Track(entry.getKey(), points));
            }
        }
        return tracks;
    }

    // pages start at 1
    private static <T> List<T> page(List<T> list, long page, int size) {
        int from = (int) Math.min(list.size(), (page - 1) * size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }
}
