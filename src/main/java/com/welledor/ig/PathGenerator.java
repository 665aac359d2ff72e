/*
 * Turns one stroke, a list of points, into a list of Path frames for a chosen animation, with a
 * parallel list that holds the same PathSettings for every frame. Callers construct it with two
 * shared outer lists and a total frame count, then call setLists to supply the points and
 * settings, then call one redraw method. Each redraw method pads the points, adds leading delay
 * frames, builds a 30-frame animation cycle, fills out to totalFrames and appends both finished
 * lists to the shared outer lists. Every frame smooths the points into quadratic curves through
 * midpoints and skips points closer than distanceThreshold. The results are read back with
 * getPathList and getSettingsList.
 */
package com.welledor.ig;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Random;

public class PathGenerator {

    /**
     * Set by setLists and kept by reference. initializePath, redrawAnimateToAndFro and
     * redrawAnimateTrail pad this list in place by appending its last point again, so the caller's
     * list grows.
     */
    ArrayList<PointFSerialized> points;
    PathSettings settings;
    /**
     * Target length of each frame list. A value of exactly 30 means a single animation cycle and
     * turns off both the initial and the final delay frames.
     */
    int totalFrames;
    /**
     * Point count before padding, recorded by initializePath. Jitter and Wiggle only add curve
     * segments at indexes up to this value.
     */
    int originalPointCount = 0;
    /**
     * Point count after padding to a multiple of 30. Fill and Move count it down by pointsPerPath
     * on each frame, so it is 0 after they run.
     */
    int paddedPointCount;
    /**
     * paddedPointCount / 30, the number of points each of the 30 frames advances by; e.g. 47
     * points pad to 60, giving 2.
     */
    int pointsPerPath;
    /**
     * Minimum change in x or y before a point adds a curve segment. It drops to 0 for a
     * single-point stroke so that the point is still drawn.
     */
    float distanceThreshold = 4;
    /**
     * Frames of the current redraw, replaced by a new list at the start of each redraw. Every add
     * here is paired with an add to listSettings, so index k in both lists describes the same
     * frame.
     */
    private ArrayList<Path> listPaths;
    private ArrayList<PathSettings> listSettings;
    /**
     * Shared outer lists supplied by the constructor. Each redraw appends its finished listPaths
     * and listSettings here.
     */
    private ArrayList<ArrayList<Path>> godPaths;
    private ArrayList<ArrayList<PathSettings>> godSettings;

    public PathGenerator(ArrayList<ArrayList<Path>> godPaths, ArrayList<ArrayList<PathSettings>> godSettings, int totalFrames) {
        this.godPaths = godPaths;
        this.godSettings = godSettings;
        this.totalFrames = totalFrames;
    }

    /**
     * Fills the frames remaining up to totalFrames in whole blocks of 30 and drops any shorter
     * remainder; e.g. totalFrames 120 with 60 frames built gives 2 blocks, while a remainder of 45
     * gives only 1. With loop set, the last 30 frames are repeated and share the same Path
     * objects; otherwise a single blank Path is shared by every added frame.
     */
    private void addFinalDelayFrames(){
        if (totalFrames != 30){
            int existingFrames = listPaths.size();
            int remainingFrames = totalFrames - existingFrames;
            // Integer division truncates. A zero or negative remainder gives no blocks, so nothing
            // is added.
            int numberOfDelayLoops = remainingFrames / 30;

            if (settings.getLoop()){
                ArrayList<Path> last30 = new ArrayList<>();
                // Takes the most recent 30 frames, which is the animation cycle just built.
                for (int i = existingFrames - 30; i < existingFrames; i++){
                    last30.add(listPaths.get(i));
                }

                for (int i = 0; i < numberOfDelayLoops; i++){
                    for (int j = 0; j < 30; j++){
                        listPaths.add(last30.get(j));
                        listSettings.add(settings);
                    }
                }
            } else {
                Path blankPath = new Path();
                for (int i = 0; i < numberOfDelayLoops; i++){
                    for (int j = 0; j < 30; j++){
                        listPaths.add(blankPath);
                        listSettings.add(settings);
                    }
                }
            }
        }
    }

    /**
     * Uses the same block arithmetic as addFinalDelayFrames. With loop set, however, it repeats
     * only the final frame, which for Fill is the complete drawing, so the finished stroke stays
     * on screen.
     */
    private void addFinalDelayFramesFill(){
        if (totalFrames != 30){
            int existingFrames = listPaths.size();
            int remainingFrames = totalFrames - existingFrames;
            int numberOfDelayLoops = remainingFrames / 30;

            if (settings.getLoop()){
                Path lastPath = listPaths.get(existingFrames - 1);

                for (int i = 0; i < numberOfDelayLoops; i++){
                    for (int j = 0; j < 30; j++){
                        listPaths.add(lastPath);
                        listSettings.add(settings);
                    }
                }
            } else {
                Path blankPath = new Path();
                for (int i = 0; i < numberOfDelayLoops; i++){
                    for (int j = 0; j < 30; j++){
                        listPaths.add(blankPath);
                        listSettings.add(settings);
                    }
                }
            }
        }
    }

    private void addInitialDelayFrames(){
        if (totalFrames != 30){
            // Works out to delay × 30 blank frames; e.g. delay 2 gives (3 × 30) − 30 = 60, and
            // delay 0 gives none.
            int delayFrames = ((settings.getDelay() + 1) * 30) - 30;

            for (int i = 0; i < delayFrames; i++){
                listPaths.add(new Path());
                listSettings.add(settings);
            }
        }
    }

    /**
     * Prepares the 30-frame methods by padding points to a multiple of 30 and replacing listPaths
     * and listSettings. It must therefore run before addInitialDelayFrames, which appends to those
     * lists.
     */
    private void initializePath(){
        originalPointCount = points.size();

        // A single point can never be 4 units from itself, so the threshold drops to 0 to let dx
        // >= 0 pass.
        if (originalPointCount == 1){
            distanceThreshold = 0;
        } else {
            distanceThreshold = 4;
        }

        int pointRemainder;
        // e.g. 47 points: 47 % 30 = 17, so 13 more are needed to reach 60.
        if (originalPointCount % 30 != 0) {
            pointRemainder = 30 - (originalPointCount % 30);
        } else {
            pointRemainder = 0;
        }

        if (pointRemainder > 0){
            // When the threshold is 4, the repeated last point never differs from the previous
            // kept point, so padding adds frames' worth of indexes but no new segments.
            PointFSerialized lastPoint = points.get(points.size() - 1);
            for (int i = 0; i < pointRemainder; i++){
                points.add(lastPoint);
            }
        }

        paddedPointCount = originalPointCount + pointRemainder;
        pointsPerPath = paddedPointCount / 30;

        listPaths = new ArrayList<>();
        listSettings = new ArrayList<>();
    }

    private void logText(String text){
    }

    /**
     * Empties the two outer lists passed to the constructor, which every redraw appends to, then
     * returns the frames of the most recent redraw. getSettingsList does not clear anything.
     */
    public ArrayList<Path> getPathList(){
        godPaths.clear();
        godSettings.clear();
        return listPaths;
    }

    public ArrayList<PathSettings> getSettingsList(){
        return listSettings;
    }

    /**
     * Draws the full stroke in frames 0–14 and leaves frames 15–29 blank, so the drawing shows for
     * half of each 30-frame cycle.
     */
    public void redrawAnimateBlink() {
        initializePath();
        addInitialDelayFrames();

        Float X = 0.0f;
        Float Y = 0.0f;

        for (int j = 0; j < 15; j++) {

            Path newPath = new Path();

            for (int i = 0; i < points.size(); i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                // X and Y hold the last point that produced a segment. They are reset to the first
                // point so each frame starts fresh.
                if (i == 0) {
                    newPath.moveTo(nextX, nextY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                // This curve step is shared by all methods: the previous kept point is the control
                // point and the midpoint toward the new point is the end; e.g. from (0,0) to
                // (10,2) it adds quadTo(0,0,5,1). Points within the threshold on both axes are
                // skipped and do not move X and Y.
                if (dx >= distanceThreshold || dy >= distanceThreshold) {
                    newPath.quadTo(X, Y, (nextX + X) / 2, (nextY + Y) / 2);
                    X = mX;
                    Y = mY;
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
        }

        for(int j = 15; j < 30; j++){
            Path newPath = new Path();
            listPaths.add(newPath);
            listSettings.add(settings);
        }

        addFinalDelayFrames();

        // Both lists are appended by reference, so the shared outer lists hold the same frames
        // this generator returns.
        godPaths.add(listPaths);
        godSettings.add(listSettings);
    }

    /**
     * Builds 30 frames that each redraw from point 0 to a growing end index, so the stroke appears
     * to be drawn progressively; e.g. 60 padded points give pointsPerPath 2, and frame k covers
     * points 0 to 2k + 1.
     */
    public void redrawAnimateFill() {
        initializePath();
        addInitialDelayFrames();

        Float X = 0.0f;
        Float Y = 0.0f;

        int startIndex = 0;
        int endIndex;

        // Runs exactly 30 times, because paddedPointCount is a multiple of 30 and shrinks by one
        // thirtieth on each pass. It consumes the field and leaves it at 0.
        while (paddedPointCount > 0) {
            endIndex = startIndex + pointsPerPath - 1;

            Path newPath = new Path();

            // Starts at 0 rather than startIndex, so every frame contains all earlier points.
            for (int i = 0; i <= endIndex; i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                if (i == 0) {
                    newPath.moveTo(nextX, nextY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold) {
                    newPath.quadTo(X, Y, (nextX + X) / 2, (nextY + Y) / 2);
                    X = mX;
                    Y = mY;
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
            startIndex += pointsPerPath;
            paddedPointCount -= pointsPerPath;
        }

        // Uses the Fill variant so a looping stroke holds its final, complete frame.
        addFinalDelayFramesFill();

        godPaths.add(listPaths);
        godSettings.add(listSettings);
    }

    /**
     * Draws the full stroke 30 times, with each frame shifted as a whole by one random offset per
     * axis.
     */
    public void redrawAnimateJitter() {
        initializePath();
        addInitialDelayFrames();

        Float X = 0.0f;
        Float Y = 0.0f;

        for (int j = 0; j < 30; j++) {

            Path newPath = new Path();

            Random r = new Random();

            // nextInt(30) gives 0 to 29, so each offset lies between -15 and 14.
            int i1 = r.nextInt(30) - 15;
            int i2 = r.nextInt(30) - 15;

            for (int i = 0; i < points.size(); i++) {
                float nextX = points.get(i).x;
                float nextY = points.get(i).y;

                Float mX = nextX + i1;
                Float mY = nextY + i2;

                if (i == 0) {
                    newPath.moveTo(nextX + i1, nextY + i2);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                // Points past index originalPointCount are padding and never add segments here.
                if (i <= originalPointCount) {
                    float dx = Math.abs(nextX + i1 - X);
                    float dy = Math.abs(nextY + i2 - Y);
                    if (dx >= distanceThreshold || dy >= distanceThreshold) {
                        newPath.quadTo(X, Y, (nextX + i1 + X) / 2, (nextY + i2 + Y) / 2);
                        X = mX;
                        Y = mY;
                    }
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
        }

        addFinalDelayFrames();

        godPaths.add(listPaths);
        godSettings.add(listSettings);
    }

    /**
     * Each frame draws only its own slice of pointsPerPath points, so a short piece of the stroke
     * travels along its length over the 30 frames; e.g. with pointsPerPath 2, frame k covers
     * points 2k and 2k + 1.
     */
    public void redrawAnimateMove() {
        initializePath();
        addInitialDelayFrames();

        Float X = 0.0f;
        Float Y = 0.0f;

        int startIndex = 0;
        int endIndex;

        while (paddedPointCount > 0) {
            endIndex = startIndex + pointsPerPath - 1;

            Path newPath = new Path();

            for (int i = startIndex; i <= endIndex; i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                // X and Y are set only at the very first point. Each later slice therefore
                // measures its first point against the last kept point of the previous slice, and
                // its first curve uses that point as the control.
                if (i == 0){
                    X = mX;
                    Y = mY;
                }

                if (i == startIndex) {
                    newPath.moveTo(nextX, nextY);  // set the starting point of this segment
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold) {
                    newPath.quadTo(X, Y, (nextX + X) / 2, (nextY + Y) / 2);
                    logText("draw point    x:" + X + "    y:" + Y);
                    X = mX;
                    Y = mY;
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
            startIndex += pointsPerPath;
            paddedPointCount -= pointsPerPath;
        }

        addFinalDelayFrames();

        godPaths.add(listPaths);
        godSettings.add(listSettings);

    }

    /**
     * Draws the full stroke in every frame and rotates frame j by j × 12 degrees about its
     * bounding-box center. The 30 frames cover 0 to 348 degrees, so the next cycle resumes at the
     * starting angle.
     */
    public void redrawAnimateRotate() {
        initializePath();
        addInitialDelayFrames();

        Float X = 0.0f;
        Float Y = 0.0f;

        for (int j = 0; j < 30; j++) {


            Path newPath = new Path();

            for (int i = 0; i < points.size(); i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                if (i == 0) {
                    newPath.moveTo(nextX, nextY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold) {
                    newPath.quadTo(X, Y, (nextX + X) / 2, (nextY + Y) / 2);
                    X = mX;
                    Y = mY;
                }
            }

            // Rotation
            Matrix matrix = new Matrix();
            RectF rectF = new RectF();
            // Exact bounds are computed after the curves are built, so the pivot is the center of
            // the drawn shape.
            newPath.computeBounds(rectF, true);
            float degrees = (float) j * 12;
            float cX = rectF.centerX();
            float cY = rectF.centerY();

            matrix.postRotate(degrees, cX, cY);
            newPath.transform(matrix);

            listPaths.add(newPath);
            listSettings.add(settings);
        }

        addFinalDelayFrames();

        godPaths.add(listPaths);
        godSettings.add(listSettings);
    }

    /**
     * Draws the full stroke in every frame and scales it up and back down about its own center
     * over the 30-frame cycle.
     */
    public void redrawAnimateScale() {
        initializePath();
        addInitialDelayFrames();

        Float X = 0.0f;
        Float Y = 0.0f;

        for (int j = 0; j < 30; j++) {


            Path newPath = new Path();

            for (int i = 0; i < points.size(); i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                if (i == 0) {
                    newPath.moveTo(nextX, nextY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold) {
                    newPath.quadTo(X, Y, (nextX + X) / 2, (nextY + Y) / 2);
                    X = mX;
                    Y = mY;
                }
            }

            // progress climbs from 0 to 14 over frames 0–14, is 15 at frame 15, and falls to 1 at
            // frame 29.
            double progress = j;
            if (j >= 15) {
                progress = 30 - j;
            }

            // Scale rises from 1.0 to about 2.0 at frame 15 (15 × 0.0666666666 ≈ 1) and eases back
            // to about 1.07 at frame 29, so looping returns smoothly to 1.0.
            float xyScale = (float) (progress * 0.0666666666 + 1.0);

            // Scaling
            Matrix matrix = new Matrix();
            RectF rectF = new RectF();
            newPath.computeBounds(rectF, true);

            float cX = rectF.centerX();
            float cY = rectF.centerY();

            // Scaling about the bounds center keeps the shape in place while it grows.
            matrix.setScale(xyScale, xyScale, cX, cY);
            newPath.transform(matrix);

            listPaths.add(newPath);
            listSettings.add(settings);
        }

        addFinalDelayFrames();

        godPaths.add(listPaths);
        godSettings.add(listSettings);
    }

    /**
     * Adds the same unchanging full stroke as 30 separate Path frames, so it fits the same cycle
     * and delay layout as the animated styles.
     */
    public void redrawAnimateStatic() {
        initializePath();
        addInitialDelayFrames();

        Float X = 0.0f;
        Float Y = 0.0f;

        for (int j = 0; j < 30; j++) {

            Path newPath = new Path();

            for (int i = 0; i < points.size(); i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                if (i == 0) {
                    newPath.moveTo(nextX, nextY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold) {
                    newPath.quadTo(X, Y, (nextX + X) / 2, (nextY + Y) / 2);
                    logText("draw point    x:" + X + "    y:" + Y);
                    X = mX;
                    Y = mY;
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
        }

        addFinalDelayFrames();

        godPaths.add(listPaths);
        godSettings.add(listSettings);
    }

    /**
     * Does its own setup instead of calling initializePath, padding to a multiple of 15 so that 15
     * frames draw the stroke forward and 15 frames take it back. The local paddedPointCount and
     * pointsPerPath shadow the fields, and originalPointCount is not updated here.
     */
    public void redrawAnimateToAndFro() {

        Float X = 0.0f;
        Float Y = 0.0f;

        int upTo = 15;
        int size = points.size();

        int pointRemainder;
        if (size % upTo != 0) {
            // e.g. 20 points: 20 % 15 = 5, so 10 are padded to reach 30, giving pointsPerPath 2.
            pointRemainder = upTo - (size % upTo);
        } else {
            pointRemainder = 0;
        }

        if (size == 1){
            distanceThreshold = 0;
        } else {
            distanceThreshold = 4;
        }


        if (pointRemainder > 0){
            PointFSerialized lastPoint = points.get(points.size() - 1);
            for (int i = 0; i < pointRemainder; i++){
                points.add(lastPoint);
            }
        }

        int paddedPointCount = size + pointRemainder;
        int pointsPerPath = paddedPointCount / upTo;

        // The lists are replaced before addInitialDelayFrames, which appends to them.
        listPaths = new ArrayList<>();
        listSettings = new ArrayList<>();

        addInitialDelayFrames();

        int remaining = paddedPointCount;
        int startIndex = 0;
        int endIndex = 0;

        while (remaining > 0) {
            endIndex = startIndex + pointsPerPath - 1;

            Path newPath = new Path();

            for (int i = 0; i <= endIndex; i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                if (i == 0) {
                    newPath.moveTo(nextX, nextY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold) {
                    newPath.quadTo(X, Y, (nextX + X) / 2, (nextY + Y) / 2);
                    X = mX;
                    Y = mY;
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
            startIndex += pointsPerPath;
            remaining -= pointsPerPath;
        }

        // After the first loop, startIndex sits one slice past the end. Stepping back one slice
        // makes the second loop begin with the complete stroke.
        startIndex -= pointsPerPath;

        // Runs 15 times, each frame redrawing from 0 to a shrinking end index; e.g. with 30 padded
        // points the ends go 1, 3, … 29, then 29, 27, … 1. The full stroke therefore appears in
        // two consecutive frames at the turn.
        while (remaining < paddedPointCount) {
            endIndex = startIndex + pointsPerPath - 1;

            Path newPath = new Path();

            for (int i = 0; i <= endIndex; i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                if (i == 0) {
                    newPath.moveTo(nextX, nextY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold) {
                    newPath.quadTo(X, Y, (nextX + X) / 2, (nextY + Y) / 2);
                    X = mX;
                    Y = mY;
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
            startIndex -= pointsPerPath;
            remaining += pointsPerPath;
        }

        addFinalDelayFrames();

        godPaths.add(listPaths);
        godSettings.add(listSettings);
    }

    /**
     * Uses the same 15-point padding and 15 growing frames as ToAndFro. It then adds 15 frames
     * that keep the end fixed and move the start forward, so the stroke is erased from its
     * beginning.
     */
    public void redrawAnimateTrail() {
        Float X = 0.0f;
        Float Y = 0.0f;

        int upTo = 15;
        int size = points.size();

        int pointRemainder;
        if (size % upTo != 0) {
            pointRemainder = upTo - (size % upTo);
        } else {
            pointRemainder = 0;
        }

        if (size == 1){
            distanceThreshold = 0;
        } else {
            distanceThreshold = 4;
        }


        if (pointRemainder > 0){
            PointFSerialized lastPoint = points.get(points.size() - 1);
            for (int i = 0; i < pointRemainder; i++){
                points.add(lastPoint);
            }
        }

        int paddedPointCount = size + pointRemainder;
        int pointsPerPath = paddedPointCount / upTo;

        listPaths = new ArrayList<>();
        listSettings = new ArrayList<>();

        addInitialDelayFrames();

        int remaining = paddedPointCount;
        int startIndex = 0;
        int endIndex = 0;

        while (remaining > 0){
            endIndex = startIndex + pointsPerPath - 1;

            Path newPath = new Path();

            for (int i = 0; i <=endIndex; i++){
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                if (i == 0){
                    newPath.moveTo(nextX ,nextY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold ){
                    newPath.quadTo(X, Y, (nextX + X)/2, (nextY + Y) / 2);
                    logText("draw point first " + upTo + "  x:" + X + "    y:" + Y);
                    X = mX;
                    Y = mY;
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
            startIndex += pointsPerPath;
            remaining -= pointsPerPath;
        }

        // endIndex stays at the last padded index from the first loop; e.g. with 30 padded points
        // the second loop draws 0–29, 2–29, … 28–29.
        startIndex = 0;

        while (remaining < paddedPointCount){

            Path newPath = new Path();

            for (int i = startIndex; i <=endIndex; i++){
                float nextX = points.get(i).x;
                Float mX = nextX;
                float nextY = points.get(i).y;
                Float mY = nextY;

                // X and Y reset at each slice start, so the first curve is measured from the new
                // start rather than from the previous frame's last kept point.
                if (i == startIndex){
                    newPath.moveTo(nextX ,nextY);  // set the starting point of this segment
                    X = mX;
                    Y = mY;
                }

                float dx = Math.abs(nextX - X);
                float dy = Math.abs(nextY - Y);
                if (dx >= distanceThreshold || dy >= distanceThreshold ){
                    newPath.quadTo(X, Y, (nextX + X)/2, (nextY + Y) / 2);
                    logText("draw point    x:" + X + "    y:" + Y);
                    X = mX;
                    Y = mY;
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
            startIndex += pointsPerPath;
            remaining += pointsPerPath;
        }

        addFinalDelayFrames();

        godPaths.add(listPaths);
        godSettings.add(listSettings);
    }

    /**
     * Redraws the stroke 30 times, displacing every even-indexed point by its own random offset
     * between -15 and 14 per axis while odd-indexed points stay put. The line therefore shivers
     * from frame to frame.
     */
    public void redrawAnimateWiggle() {
        initializePath();
        addInitialDelayFrames();

        Float X = 0.0f;
        Float Y = 0.0f;

        for (int j = 0; j < 30; j++) {

            Path newPath = new Path();

            for (int i = 0; i < points.size(); i++) {
                float nextX = points.get(i).x;
                Float mX = nextX;

                float nextY = points.get(i).y;
                Float mY = nextY;

                Random r = new Random();

                int wiggleX = r.nextInt(30) - 15;
                int wiggleY = r.nextInt(30) - 15;

                if (i % 2 == 0) {
                    mX = nextX + wiggleX;
                    mY = nextY + wiggleY;
                }

                if (i == 0) {
                    newPath.moveTo(mX, mY);  // set the starting point, just for the first point
                    X = mX;
                    Y = mY;
                }

                // Segments are built from the displaced mX and mY, and only up to index
                // originalPointCount.
                if (i <= originalPointCount) {
                    float dx = Math.abs(mX - X);
                    float dy = Math.abs(mY - Y);
                    if (dx >= distanceThreshold || dy >= distanceThreshold) {
                        newPath.quadTo(X, Y, (mX + X) / 2, (mY + Y) / 2);
                        X = mX;
                        Y = mY;
                    }
                }
            }

            listPaths.add(newPath);
            listSettings.add(settings);
        }

        addFinalDelayFrames();

        godPaths.add(listPaths);
        godSettings.add(listSettings);

    }

    /**
     * Must be called before any redraw method. The points list is kept by reference and later
     * padded in place.
     */
    public void setLists(ArrayList<PointFSerialized> points, PathSettings settings){
        this.points = points;
        this.settings = settings;
    }
}
