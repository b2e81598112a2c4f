// Stand-in for the app's backend server, which cannot be had here: the short-drama feed, catalogue
// (keyword, category, completion, sort, pages), episodes of a series and per-user likes. The
// catalogue comes from stubs/backend/shortvideo.properties; covers (shipped in stubs/backend/covers) and
// one placeholder clip (stubs/backend/clip.mp4) for every episode are served here, videos over https.
package backend;

import static backend.Backend.fail;
import static backend.Backend.map;
import static backend.Backend.ok;

import backend.Backend.Reply;
import backend.Backend.Req;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class ShortVideoApi {
    private record Series(int no, String title, String category, String completion, long latestAt, List<Episode> episodes) {
    }

    private record Episode(int id, int number, String title) {
    }

    private final Properties data;
    private final List<Series> series = new ArrayList<>();
    private final Map<Integer, Integer> baseLikes = new HashMap<>();
    /** episode id -> ids of the users who like it */
    private final Map<Integer, Set<Integer>> likes = new HashMap<>();

    ShortVideoApi(Backend b) throws IOException {
        data = Backend.load("backend.shortvideo", "shortvideo.properties");
        byte[] clip = Backend.shipped("clip.mp4");
        for (int n = 1; data.containsKey("series." + n); n++) {
            String[] f = value("series." + n, "").split("\\|");
            String[] titles = value("episodes." + n, "").split("\\|");
            String[] counts = value("likes." + n, "").split("\\|");
            List<Episode> episodes = new ArrayList<>();
            for (int k = 1; k <= titles.length; k++) {
                int id = n * 100 + k;
                episodes.add(new Episode(id, k, titles[k - 1].trim()));
                baseLikes.put(id, k <= counts.length && !counts[k - 1].isBlank() ? Integer.parseInt(counts[k - 1].trim()) : 0);
                b.serveFile("/shortvideo/video/" + id + ".mp4", "video/mp4", clip);
            }
            series.add(new Series(n, f[0].trim(), f[1].trim(), f[2].trim(), Long.parseLong(f[3].trim()), episodes));
            b.serveFile("/shortvideo/cover/" + n + ".png", "image/png", Backend.shipped("covers/" + n + ".png"));
        }
        b.route("GET", "/api/shortvideo/feed", this::feed);
        b.route("GET", "/api/shortvideo/catalog", this::catalog);
        b.route("GET", "/api/shortvideo/episodes", this::episodes);
        b.route("GET", "/api/shortvideo/engagement", r -> engagement(r.user(), episode(r)));
        b.route("POST", "/api/shortvideo/like", this::like);
    }

    private Reply feed(Req r) {
        r.user();
        List<Map<String, Object>> all = new ArrayList<>();
        for (Series s : series) for (Episode e : s.episodes) all.add(row(r, s, e));
        return page(r, all, intValue("feed.page_size", 4), map("config", config()));
    }

    private Reply catalog(Req r) {
        r.user();
        String keyword = r.param("keyword").toLowerCase(Locale.ROOT);
        String category = r.param("category");
        String completion = r.param("completion");
        List<Series> found = new ArrayList<>();
        for (Series s : series) {
            if (!s.title.toLowerCase(Locale.ROOT).contains(keyword)) continue;
            if (!category.isEmpty() && !category.equals(s.category)) continue;
            if (!completion.isEmpty() && !completion.equals(s.completion)) continue;
            found.add(s);
        }
        if ("title".equals(r.param("sort"))) found.sort(Comparator.comparing(Series::title));
        else found.sort(Comparator.comparingLong(Series::latestAt).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Series s : found) {
            rows.add(map("series_title", s.title, "cover_url", r.baseUrl() + "/shortvideo/cover/" + s.no + ".png",
                    "episode_count", s.episodes.size(), "category", s.category, "completion", s.completion,
                    "latest_at", s.latestAt));
        }
        Set<String> categories = new LinkedHashSet<>();
        for (Series s : series) categories.add(s.category);
        return page(r, rows, intValue("catalog.page_size", 4), map("config", config(),
                "categories", new ArrayList<>(categories),
                "filters_enabled", Boolean.parseBoolean(value("config.filters_enabled", "false"))));
    }

    private Reply episodes(Req r) {
        r.user();
        String title = r.param("series");
        for (Series s : series) {
            if (!s.title.equals(title)) continue;
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Episode e : s.episodes) rows.add(row(r, s, e));
            return ok(map("config", config(), "items", rows));
        }
        throw fail("短剧不存在");
    }

    private Reply like(Req r) {
        User user = r.user();
        int id = episode(r);
        Set<Integer> users = likes.computeIfAbsent(id, k -> new HashSet<>());
        if ("1".equals(r.param("liked"))) users.add(user.id);
        else users.remove(user.id);
        return engagement(user, id);
    }

    private Reply engagement(User user, int id) {
        Set<Integer> users = likes.getOrDefault(id, Set.of());
        return ok(map("episode_id", id, "liked", users.contains(user.id), "like_count", baseLikes.get(id) + users.size()));
    }

    private int episode(Req r) {
        int id = r.intParam("episode_id", 0);
        if (!baseLikes.containsKey(id)) throw fail("剧集不存在");
        return id;
    }

    /** One page of rows (page from 1) added to extra, with next_page and has_more. */
    private static Reply page(Req r, List<Map<String, Object>> rows, int size, Map<String, Object> extra) {
        int page = Math.max(1, r.intParam("page", 1));
        int from = Math.min(rows.size(), (page - 1) * size);
        int to = Math.min(rows.size(), from + size);
        extra.put("items", new ArrayList<>(rows.subList(from, to)));
        extra.put("next_page", page + 1);
        extra.put("has_more", to < rows.size());
        return ok(extra);
    }

    /** The app plays only https addresses: the video is on the https listener. */
    private static Map<String, Object> row(Req r, Series s, Episode e) {
        return map("id", e.id, "series_title", s.title, "title", e.title, "episode_no", e.number,
                "video_url", r.mediaUrl() + "/shortvideo/video/" + e.id + ".mp4",
                "cover_url", r.baseUrl() + "/shortvideo/cover/" + s.no + ".png");
    }

    private Map<String, Object> config() {
        return map("enabled", Boolean.parseBoolean(value("config.enabled", "true")),
                "ads_enabled", Boolean.parseBoolean(value("config.ads_enabled", "false")),
                "ad_interval", intValue("config.ad_interval", 3),
                "feed_placement_id", value("config.feed_placement_id", ""),
                "social_enabled", Boolean.parseBoolean(value("config.social_enabled", "false")));
    }

    private String value(String key, String fallback) {
        return data.getProperty(key, fallback).trim();
    }

    private int intValue(String key, int fallback) {
        return Integer.parseInt(value(key, String.valueOf(fallback)));
    }
}
