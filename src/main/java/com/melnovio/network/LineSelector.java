/*
 * Static helpers that choose proxy lines for a region. An auto region supplies its own lines; any
 * other region has its lines looked up in LineManager by region id. Most queries first sort the
 * lines with LineInfo.LineComparator, so results follow that order. A line counts as good when its
 * quality is reachable, its loss rate is at most zero and LineChecker does not flag it; under a
 * websocket protocol, lines without ws support are skipped. LineSet sorts a region's lines once
 * into good, candidate, bad and ws-unsupported id sets for callers that need every group.
 */
package com.melnovio.network;

import androidx.annotation.Nullable;

import app.proxy.ProxyNode;

import com.tordevio.core.log.LogUtils;
import com.tordevio.core.util.CollectionUtils;
import com.melnovio.network.available.LineChecker;
import com.melnovio.network.entity.line.LineInfo;
import com.melnovio.network.entity.line.RegionList;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LineSelector {

    /**
     * Returns null when the region has no lines. Sorting before LineSet is built makes each
     * bucket's insertion order follow the comparator.
     */
    public static LineSet buildLineSet(RegionList.Region region, String currentProtocol) {
        List<LineInfo> lines = getRegionLines(region);
        if (CollectionUtils.isEmpty(lines)) {
            LogUtils.w("getAvailableIds but region line is null");
            return null;
        }
        sortLines(lines);
        return new LineSet(lines, currentProtocol);
    }

    public static boolean isRegionInactive(RegionList.Region region) {
        return isRegionActive(region) == false;
    }

    /**
     * An auto region is always active; any other region is active only while LineManager's region
     * list holds an entry with the same regionId.
     */
    public static boolean isRegionActive(RegionList.Region region) {
        if (region.isAuto()) {
            return true;
        } else {
            List<RegionList.Region> list = LineManager.getInstance().getRegionList();
            for (RegionList.Region listed : list) {
                if (listed.regionId == region.regionId) {
                    return true;
                }
            }
        }
        return false;
    }

    @Deprecated
    public static void ignorePort(int port) {
    }

    /**
     * Applies LineManager's cached result to each line of the region, in list order without
     * sorting.
     */
    public static void applyCachedResults(RegionList.Region region) {
        List<LineInfo> lines = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(lines)) {
            for (LineInfo lineInfo : lines) {
                LineManager.getInstance().applyCachedResult(lineInfo);
            }
        }
    }

    /**
     * A null region or one without lines gives an empty list. The result is capped at the first 10
     * ids in sorted order, so 14 good lines yield the 10 best-ranked ones as a subList view.
     */
    public static List<Integer> getAvailableIds(@Nullable RegionList.Region region, String currentProtocol) {
        List<Integer> ids = new LinkedList<>();
        List<LineInfo> lines = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(lines)) {
            sortLines(lines);
            for (LineInfo lineInfo : lines) {
                if (lineInfo != null) {
                    if (RegionList.Region.isWs(currentProtocol) && !lineInfo.supportWs()) {
                        continue;
                    }
                    // Same good-line test as LineSet: reachable, loss rate at most zero and not
                    // flagged by LineChecker.
                    if (lineInfo.getQuality().isReachable() && lineInfo.getQuality().getLossRate() <= 0 &&
                            LineChecker.getInstance().isBadLine(lineInfo.id) == false) {
                        ids.add(lineInfo.id);
                    }
                }
            }
        } else {
            LogUtils.w("getAvailableIds but region line is null");
        }
        if (ids.size() > 10) {
            LogUtils.i("sublist ==> ");
            ids = ids.subList(0, 10);
        }
        return ids;
    }

    /**
     * 获取质量不达标或被标记为坏线路的线路id
     * */
    public static List<Integer> getBadLineIds(RegionList.Region region, String currentProtocol) {
        List<Integer> ids = new LinkedList<>();
        List<LineInfo> lines = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(lines)) {
            sortLines(lines);
            for (LineInfo lineInfo : lines) {
                if (lineInfo != null) {
                    if (RegionList.Region.isWs(currentProtocol) && !lineInfo.supportWs()) {
                        continue;
                    }
                    if (lineInfo.getQuality().isReachable() && lineInfo.getQuality().getLossRate() <= 0 &&
                            LineChecker.getInstance().isBadLine(lineInfo.id) == false) {
                        LogUtils.d("good line is => " + lineInfo.toString());
                    }else {
                        LogUtils.i("ignore line " + lineInfo + " | isBad => " + LineChecker.getInstance().isBadLine(lineInfo.id) );
                        ids.add(lineInfo.id);
                    }
                }
            }
        } else {
            LogUtils.w("getAvailableIds but region line is null");
        }
        if (ids.size() > 10) {
            LogUtils.i("sublist ==> ");
            ids = ids.subList(0, 10);
        }
        return ids;
    }

    /**
     * Returns the first sorted line that passes the plan, protocol and LineChecker filters;
     * reachability and loss rate are not checked here, unlike getAvailableIds.
     */
    public static LineInfo getAvailableLine(RegionList.Region region, String currentProtocol) {
        List<LineInfo> list = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(list)) {
            sortLines(list);
            for (LineInfo lineInfo : list) {
                // A user who is not on trial gets only lines marked isFree; a trial user may get
                // any line.
                if (!UserSession2.getInstance().isTrial() && !lineInfo.isFree) {
                    LogUtils.i("getLine but not free");
                    continue;
                }
                if (RegionList.Region.isWs(currentProtocol) && !lineInfo.supportWs()) {
                    LogUtils.i("is websocket protocol and info not support ws line => "
                            +  lineInfo.name);
                    continue;
                }
                if (LineChecker.getInstance().isBadLine(lineInfo.id)) {
                    LogUtils.i("is bad line => " + lineInfo);
                    continue;
                }
                return lineInfo;
            }
        }
        return null;
    }

    /**
     * Takes the top line after sorting, whatever its quality; null when the region is null or has
     * no lines.
     */
    public static LineInfo getFirstLine(RegionList.Region region) {
        List<LineInfo> list = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(list)) {
            sortLines(list);
            return list.get(0);
        }
        return null;
    }

    /**
     * Linear search without sorting that returns the first line with a matching id, or null after
     * a warning.
     */
    public static LineInfo getLineById(RegionList.Region region, int lineId) {
        List<LineInfo> list = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(list)) {
            for (LineInfo lineInfo : list) {
                if (lineInfo.id == lineId) {
                    return lineInfo;
                }
            }
        }
        LogUtils.w("getLineById but get null lineId => " + lineId);
        return null;
    }

    /**
     * Only lines with a positive udpingPort and non-null UdpStats are included, keyed by line id;
     * with none, the map is empty.
     */
    public static Map<Integer, ProxyNode.UdpStats> getUdpingResults(RegionList.Region region) {
        Map<Integer, ProxyNode.UdpStats> udpResults = new HashMap<>();
        List<LineInfo> lines = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(lines)) {
            for (LineInfo lineInfo : lines) {
                if (lineInfo != null) {
                    if (lineInfo.udpingPort > 0 && lineInfo.getQuality().getUdpStats() != null) {
                        LogUtils.d("udpingResult line is => " + lineInfo.toString());
                        udpResults.put(lineInfo.id, lineInfo.getQuality().getUdpStats());
                    }
                }
            }
        } else {
            LogUtils.w("getAvailableIds but region line is null");
        }
        return udpResults;
    }

    /**
     * This and the three has* checks below return true at the first matching line and false for a
     * null or empty region.
     */
    public static boolean hasGameLine(RegionList.Region region) {
        List<LineInfo> list = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(list)) {
            for (LineInfo lineInfo : list) {
                if (lineInfo.isGameLine()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasNormalLine(RegionList.Region region) {
        List<LineInfo> list = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(list)) {
            for (LineInfo lineInfo : list) {
                if (lineInfo.isNormalLine()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasWsLine(RegionList.Region region) {
        List<LineInfo> list = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(list)) {
            for (LineInfo lineInfo : list) {
                if (lineInfo.supportWs()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasMediaLine(RegionList.Region region) {
        List<LineInfo> list = getRegionLines(region);
        if (CollectionUtils.isNotEmpty(list)) {
            for (LineInfo lineInfo : list) {
                if (lineInfo.isMediaLine()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null for a null region, so every caller checks the list with CollectionUtils before
     * using it.
     */
    @Nullable
    private static List<LineInfo> getRegionLines(@Nullable RegionList.Region region) {
        if (region == null) {
            return null;
        }
        if (region.isAuto()) {
            return region.getLines();
        } else {
            return LineManager.getInstance().getLinesByRegion(region.getRegionId());
        }
    }

    /**
     * An exception from the comparator, such as one that breaks the comparison contract, is logged
     * and swallowed, and callers go on with the list in whatever order it is left.
     */
    private static void sortLines(List<LineInfo> list) {
        try {
            Collections.sort(list, new LineInfo.LineComparator());
        } catch (Exception e) {
            LogUtils.w("Arrays sort error!!!! e => " + e);
        }
    }

    /**
     * LinkedHashSet keeps insertion order, so each bucket lists ids in the order of the input
     * lines.
     */
    public static class LineSet {
        public final Set<Integer> wsUnsupportedIds = new LinkedHashSet<>();
        public final Set<Integer> goodIds = new LinkedHashSet<>();
        public final Set<Integer> candidateIds = new LinkedHashSet<>();
        public final Set<Integer> badIds = new LinkedHashSet<>();
        /**
         * Holds every non-null line id, including ws-unsupported ones, so containsId covers all
         * buckets.
         */
        public final Set<Integer> allIds = new LinkedHashSet<>();

        public LineSet(List<LineInfo> lines, String currentProtocol) {
            // A null list leaves every set empty.
            if (lines == null) {
                return;
            }
            boolean ws = RegionList.Region.isWs(currentProtocol);
            for (LineInfo line : lines) {
                if (line == null) {
                    continue;
                }
                allIds.add(line.id);
                if (ws && !line.supportWs()) {
                    wsUnsupportedIds.add(line.id);
                    continue;
                }
                ProxyNode quality = line.getQuality();
                // A line with no quality object goes straight to badIds and never becomes a
                // candidate.
                if (quality == null) {
                    badIds.add(line.id);
                    continue;
                }
                // A line is good only when it is reachable, has a loss rate of at most zero and
                // is not flagged by LineChecker. A failing line with a quality result becomes a
                // candidate; without one it is bad.
                if (quality.isReachable() && quality.getLossRate() <= 0 &&
                        !LineChecker.getInstance().isBadLine(line.id)) {
                    goodIds.add(line.id);
                } else if (quality.hasResult()) {
                    candidateIds.add(line.id);
                } else {
                    badIds.add(line.id);
                }
            }
        }

        /**
         * Priority is good, then bad, then ws-unsupported; candidates are never returned here.
         * Example: good {}, bad {3}, candidate {5} returns {3}. With only candidates, the result
         * is a new empty set. The other branches return the live internal sets.
         */
        public Set<Integer> getBestIds() {
            if (!goodIds.isEmpty()) {
                return goodIds;
            }
            if (!badIds.isEmpty()) {
                return badIds;
            }
            if (!wsUnsupportedIds.isEmpty()) {
                return wsUnsupportedIds;
            }
            return new HashSet<>();
        }

        public Set<Integer> getCandidateIds() {
            return candidateIds;
        }

        /**
         * Ignores wsUnsupportedIds: good {}, bad {}, candidates {5} is true even if some
         * ws-unsupported ids exist.
         */
        public boolean hasOnlyCandidates() {
            return goodIds.isEmpty() && badIds.isEmpty() && !candidateIds.isEmpty();
        }

        public boolean containsId(int lineId) {
            return allIds.contains(lineId);
        }
    }
}
