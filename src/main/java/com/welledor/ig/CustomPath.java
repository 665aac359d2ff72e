/*
 * Stores a stroke's type and points as serializable data and rebuilds an android Path from them
 * when needed, since Path itself is not serializable. Drawing code feeds points through addTo or
 * addToPolygon while the touch lasts, and createPath is called whenever the shape is drawn, so the
 * points list is the only source of the shape. The pathType decides both how points are added and
 * how they are read back.
 */
package com.welledor.ig;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A stroke kept as its points, so it can be serialized into a project (ScribblVideoPath stores it
 * as Base64). createPath builds the drawable Path for its type: a smoothed free line, a polygon
 * through its vertices, a circle around the first point through the last, or a straight line.
 */
public class CustomPath implements Serializable {

    /**
     * A fixed id, so that saved strokes stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public enum PathType {
        FREE_DRAW, POLYGON, CIRCLE, LINE
    }

    private PathType pathType = PathType.FREE_DRAW;
    /**
     * getPoints returns this list itself, so a caller's edits change the stroke directly.
     */
    private final ArrayList<PointFSerialized> points = new ArrayList<>();

    public CustomPath() {
    }

    /**
     * A copy of the stroke stored in a saved path; an unreadable one gives an empty stroke.
     */
    public CustomPath(ScribblVideoPath scribblVideoPath) {
        CustomPath saved = scribblVideoPath.getPath();
        if (saved != null) {
            pathType = saved.pathType;
            // The list is new but the point objects are the saved ones; adding points here leaves
            // the saved list unchanged.
            points.addAll(saved.points);
        }
    }

    public PathType getPathType() {
        return pathType;
    }

    public void setPathType(PathType pathType) {
        this.pathType = pathType;
    }

    public List<PointFSerialized> getPoints() {
        return points;
    }

    public void reset() {
        // Only the points are cleared; the path type is kept for the next stroke.
        points.clear();
    }

    /**
     * A circle or a line needs only its first and latest point, so for those the second point is
     * replaced.
     */
    public void addTo(float x, float y) {
        PointFSerialized point = new PointFSerialized(x, y);
        // For example, a circle holding [A, B] that gets C becomes [A, C]; with a single point,
        // the second point is appended.
        if ((pathType == PathType.CIRCLE || pathType == PathType.LINE) && points.size() >= 2) {
            points.set(1, point);
        } else {
            points.add(point);
        }
    }

    /**
     * Sets the vertex at index, or appends it when index is the vertex count.
     */
    public void addToPolygon(float x, float y, int index) {
        PointFSerialized point = new PointFSerialized(x, y);
        // Any index at or past the count appends, so no gaps appear: with 2 vertices, index 5 adds
        // a third vertex at index 2. A negative index throws from set.
        if (index < points.size()) {
            points.set(index, point);
        } else {
            points.add(point);
        }
    }

    public void deleteLastPoint() {
        if (!points.isEmpty()) points.remove(points.size() - 1);
    }

    public Path createPath() {
        Path path = new Path();
        // An empty stroke gives an empty Path, before get(0) could throw.
        if (points.isEmpty()) return path;

        PointFSerialized first = points.get(0);
        PointFSerialized last = points.get(points.size() - 1);

        if (pathType == PathType.CIRCLE) {
            // The radius is the distance from the first to the last point: (0,0) and (3,4) give 5.
            // With a single point it is 0.
            path.addCircle(first.x, first.y, (float) Math.hypot(last.x - first.x, last.y - first.y), Path.Direction.CW);
            return path;
        }

        path.moveTo(first.x, first.y);
        if (pathType == PathType.FREE_DRAW) {
            // Each point is the control of a curve that ends halfway to the next one.
            for (int i = 1; i < points.size(); i++) {
                PointFSerialized previous = points.get(i - 1);
                PointFSerialized point = points.get(i);
                // For points (0,0), (10,0), (20,10) this adds a curve with control (0,0) ending at
                // (5,0), then one with control (10,0) ending at (15,5).
                path.quadTo(previous.x, previous.y, (previous.x + point.x) / 2, (previous.y + point.y) / 2);
            }
            // The curves stop halfway to the next point, so this straight piece reaches the real
            // last point.
            path.lineTo(last.x, last.y);
        } else if (pathType == PathType.POLYGON) {
            // The polygon is left open; no segment joins the last vertex back to the first.
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i).x, points.get(i).y);
            }
        } else {
            // LINE and any other type draw one straight segment from the first to the last point,
            // ignoring the points between.
            path.lineTo(last.x, last.y);
        }
        return path;
    }
}
