/*
 * Builds an SVG drawing of a process plan from its activity definitions and arrows, and when a
 * process instance is supplied, colours each node by its activity's state and each timer by
 * whether it has an instance. The constructors compute the canvas size through findMaxSize, which
 * also fills the shared bias table that acceptablePoint, calcEndPoint and getDocument read. So a
 * generator must be constructed before any of those run. getDocument builds the whole DOM in one
 * pass over the activities; generateSVG and getSVG only serialize it. getJSPSVG hands the plan
 * alone to SVGGeneratorHelper.
 */
package com.belnonex.iflow.utilities;

import com.belnonex.iflow.common.DOMUtils;
import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ActivityTimerDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ArrowDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessInstanceStruct;
import com.belnonex.iflow.dbadapter.dataobjects.TimerInstanceStruct;

import java.awt.Point;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates SVG representation of the plan
 */
public class SVGGenerator {

    /**
     * Instance whose activity states colour the nodes; null when built from the plan alone, which
     * leaves every node and timer white.
     */
    private ProcessInstanceStruct pis;
    private ProcessDefinitionStruct pds;
    /**
     * Largest node extent found by findMaxSize; getDocument adds a 100 px margin to it for the
     * canvas size.
     */
    private Point maxPoint;
    /**
     * Per activity type, the offset from an activity's stored position to the centre its shape is
     * drawn around; indexed directly by activityTypeId.
     */
    private Point[] bias = null;

    private static DebugLog dLog = new DebugLog("SVGGenerator");

    /**
     * Only the instance is checked for null here, and the plan must also be given because
     * findMaxSize reads its activity definitions at once.
     */
    public SVGGenerator(ProcessInstanceStruct _pis, ProcessDefinitionStruct _pds) throws ServerOperationFailed {
        if (_pis == null) throw new ServerOperationFailed(999, "ProcessInstance  passed to the SVGGenerator must not be null");               
        pis = _pis;
        pds = _pds;
        // Must run here rather than lazily, since it also fills bias, which acceptablePoint and
        // calcEndPoint index without a check of their own.
        maxPoint = findMaxSize();
    }

    /**
     * Plan-only generator: with pis null, getDocument skips the state lookup, so nodes stay white
     * and timers stay white.
     */
    public SVGGenerator(ProcessDefinitionStruct _pds) throws ServerOperationFailed {
        if(_pds==null) throw new ServerOperationFailed(999, "Plan passed to the SVGGenerator must not be null");
        pis = null;
        pds = _pds;
        maxPoint = findMaxSize();
    }
    
    /**
     * Rebuilds the document on every call and writes it to the stream; the stream is left open for
     * the caller.
     */
    public void generateSVG(OutputStream out) throws Exception {

        Document doc = getDocument();
        DOMUtils.writeDom(doc, out);
    }

    public String getSVG() throws Exception {

        Document doc = getDocument();
        return DOMUtils.convertDomToString(doc);

    }

    /**
     * Does not use the DOM built by getDocument; the helper receives only the plan.
     */
    public String getJSPSVG() {

       SVGGeneratorHelper svgh = new SVGGeneratorHelper();
       return svgh.getJSPSVGString(pds);
    }

    private Point findMaxSize() {

        //initialize Bias array: offset of the node center from the node position, by activity type
        if (bias == null) {
            // Only types 0, 1, 2 and 4 through 11 get an entry; round shapes are offset by 18,
            // octagon types 7, 9 and 11 by (40, 25), the rest not at all.
            bias = new Point[24];
            bias[0] = new Point(0, 0);
            bias[1] = new Point(0, 0);
            bias[5] = new Point(18, 18);
            bias[4] = new Point(18, 18);
            bias[6] = new Point(18, 18);
            bias[8] = new Point(18, 18);
            bias[7] = new Point(40, 25);
            bias[9] = new Point(40, 25);
            bias[11] = new Point(40, 25);
            bias[10] = new Point(0, 0);
            bias[2] = new Point(0, 0);
        }

        ActivityDefinitionStruct[] allAds = pds.activityDefinitions;
        int last = allAds.length;
        // Minimum canvas before the margin, so an empty or small plan still gets a 390 px square
        // in getDocument.
        int xmax = 290;
        int ymax = 290;

        for (int i = 0; i < last; i++) {
            ActivityDefinitionStruct ads = allAds[i];
            Point p = new Point(ads.posX, ads.posY);
            // Each node is assumed to reach 60 px right and 45 px down from its position; for a
            // node at (400, 100) xmax becomes 460 while ymax stays 290, giving a 560 by 390
            // canvas.
            if (p.x + 60 > xmax) xmax = p.x + 60;
            if (p.y + 45 > ymax) ymax = p.y + 45;
        }

        return new Point(xmax, ymax);
    }

    /**
     * Checks whether the point a lies within the area of the activity node
     */
    public boolean acceptablePoint(Point a, ActivityDefinitionStruct ads) {
        
        // The centre is found the same way as in getDocument, so this test matches where the shape
        // is actually drawn.
        int nodeType = (int)ads.activityTypeId;    
        Point bp = bias[nodeType];
        Point ap = new Point(ads.posX, ads.posY);
        Point nodeCenter = new Point(ap.x + bp.x, ap.y + bp.y);

        // Round types count as a circle: the distance from the centre, truncated to an int, must
        // stay under 36. For a type 4 node at (100, 100) the centre is (118, 118); the point (140,
        // 140) gives sqrt(968) = 31, so it is accepted.
        if (nodeType == 0 || nodeType == 1 || nodeType == 8 || nodeType == 6 || nodeType == 4 || nodeType == 5) {
            int hdist, vdist;
            hdist = a.x - nodeCenter.x;
            vdist = a.y - nodeCenter.y;
            int distanceFromCenter = (int) Math.sqrt(hdist * hdist + vdist * vdist);
            if (distanceFromCenter >= 36) return false;
        } else {

            // Other types count as a box of 59 px either side and 40 px above and below the
            // centre, bounds included.
            if (a.x > nodeCenter.x + 59) return false;
            if (a.x < nodeCenter.x - 59) return false;
            if (a.y > nodeCenter.y + 40) return false;
            if (a.y < nodeCenter.y - 40) return false;
        }

        return true;

    }


    private Document getDocument() throws Exception {

        try {
            Document doc = DOMUtils.createDocument("svg");
            Element svgEle = doc.getDocumentElement();

            // Width and height are the extent from findMaxSize plus a 100 px margin, written with
            // a px unit.
            svgEle.setAttribute("width", new StringBuffer().append(Integer.toString(maxPoint.x + 100)).append("px").toString()); //$NON-NLS-2$ //$NON-NLS-1$
            svgEle.setAttribute("height", new StringBuffer().append(Integer.toString(maxPoint.y + 100)).append("px").toString()); //$NON-NLS-2$ //$NON-NLS-1$
            svgEle.setAttribute("overflow", "scroll");
            svgEle.setAttribute("xmlns", "http://www.w3.org/2000/svg");

            // The marker named Triangle is what drawPath's marker-end url(#Triangle) points at;
            // refX 16 and refY 8 put the triangle's tip on the path end, and orient auto turns it
            // along the last segment.
            Element defsEle = DOMUtils.createChildElement(doc, svgEle, "defs");
            Element markerEle = DOMUtils.createChildElement(doc, defsEle, "marker");
            markerEle.setAttribute("id", "Triangle");
            markerEle.setAttribute("viewBox", "0 0 16 16");
            markerEle.setAttribute("refX", "16");
            markerEle.setAttribute("refY", "8");
            markerEle.setAttribute("markerUnits", "strokeWidth");

            markerEle.setAttribute("markerWidth", "6");
            markerEle.setAttribute("markerHeight", "4");
            markerEle.setAttribute("orient", "auto");

            Element pathEle = DOMUtils.createChildElement(doc, markerEle, "path");

            pathEle.setAttribute("d", "M 0 0 L 16 8 L 0 16 z");

            // Groups are appended in this order so that arrows paint first, their labels next and
            // nodes last, covering the arrow ends that reach into a node.
            Element arrowContainer = DOMUtils.createChildElement(doc, svgEle, "g");
            Element arrowNameContainer = DOMUtils.createChildElement(doc, svgEle, "g");
            Element nodeContainer = DOMUtils.createChildElement(doc, svgEle, "g");

            ActivityDefinitionStruct[] allAds = pds.activityDefinitions;
            int last = allAds.length;
            for (int i = 0; i < last; i++) {
                ActivityDefinitionStruct ads = allAds[i];
                int nodeType = (int)ads.activityTypeId;
                // Arrows are drawn from the source activity's loop, so each arrow is emitted once,
                // under its source.
                ArrowDefinitionStruct[] allAis = getOutgoingArrows(ads);
                int last2 = allAis.length;
                for (int j = 0; j < last2; j++) {
                    ArrowDefinitionStruct arrw = allAis[j];
                    Point startPoint = new Point(arrw.posX1, arrw.posY1);
                    Point endPoint = new Point(arrw.posX2, arrw.posY2);
                    // Bend points come from the arrow's viewerScript; null means a straight arrow,
                    // so it is replaced by an empty array to keep the loop below uniform.
                    Point[] pz = getPointsArray(arrw.viewerScript);
                    if (pz == null)
                        pz = new Point[0];


                    ActivityDefinitionStruct tgAds = getTargetActivity(arrw.targetActivityDefinitionId);

                    // Stored end coordinates are used as they are when both lie inside their nodes
                    // according to acceptablePoint.
                    boolean acceptableStartPoint = acceptablePoint(startPoint, ads);
                    boolean acceptableEndPoint = acceptablePoint(endPoint, tgAds);

                    //if one of the ends lies outside its node, both ends are recalculated on the node edges
                    if (!acceptableStartPoint || !acceptableEndPoint) {
                        startPoint = new Point(ads.posX, ads.posY);

                        // With bend points, each end is aimed along its nearest bend: the end from
                        // the last bend toward the target, the start from the first bend toward
                        // the source.
                        if (pz.length > 0) {
                            endPoint = calcEndPoint(pz[pz.length - 1], tgAds);
                            startPoint = calcEndPoint(pz[0], ads);
                        }
                        else {
                            // Without bends, the start is aimed from the target's stored position,
                            // not its centre, and the end is then aimed back from that new start.
                            startPoint = calcEndPoint(new Point(tgAds.posX, tgAds.posY), ads);                            
                            endPoint = calcEndPoint(startPoint, tgAds);
                        }
                    }

                    // Path data is built as absolute commands: M to the start, L through each
                    // bend, L to the end, e.g. M 10 20 L 50 20 L 80 60.
                    StringBuffer b = new StringBuffer();
                    addPoint(b, "M", startPoint);                    
                    int last3 = pz.length;
                    for (int k = 0; k < last3; k++) {
                        Point midPoint = pz[k];

                        addPoint(b, "L", midPoint);
                        // After the loop startPoint holds the last bend, so the label below sits
                        // at the middle of the final segment rather than of the whole arrow.
                        startPoint = midPoint;
                    }
                    addPoint(b, "L", endPoint);                    

                    drawPath(b.toString(), "fill:none; stroke:lightskyblue; stroke-width:2", doc, arrowContainer);
                    drawText((startPoint.x + endPoint.x) / 2, (startPoint.y + endPoint.y) / 2, arrw.label, null, doc, arrowNameContainer);
                }


                //It is not transition, it is node

                Point bp = bias[nodeType];
                // Shapes are drawn around position plus bias, the same centre that acceptablePoint
                // and calcEndPoint use.
                Point ap = new Point(ads.posX, ads.posY);
                Point aPoint = new Point(ap.x + bp.x, ap.y + bp.y);

                // Holds, per timer definition id, the colour of timers that have an instance;
                // built fresh for each activity.
                Hashtable timerColorMap = new Hashtable();
                String color = "white";
                String timerColor = "white";

                if (pis != null) {
                    ActivityInstanceStruct ais = getActivityInstance(ads.activityDefinitionId);

                    //node color by activity instance state
                    switch (ais.getState()) {
                        // State 0 keeps white, states 3, 4, 5 and 10 get their own colours and
                        // every other state falls to orange.
                        case 0:
                            color = "white"; //$NON-NLS-1$                  
                            break;
                        case 3:
                            color = "mediumspringgreen"; //$NON-NLS-1$
                            break;
                        case 4:
                            color = "lightyellow"; //$NON-NLS-1$
                            break;
                        case 5:
                            color = "lightskyblue"; //$NON-NLS-1$
                            break;
                        case 10:
                            color = "crimson"; //$NON-NLS-1$
                            break;
                        default:
                            color = "orange"; //$NON-NLS-1$     
                            break;
                    }
                    // In an instance view, a timer defaults to red and turns mediumspringgreen
                    // only if the activity has a timer instance with that definition id.
                    timerColor = "red";
                    TimerInstanceStruct[] tsarray = ais.getTimers();
                    for (int j = 0; j < tsarray.length; j++) {
                        TimerInstanceStruct tstat = tsarray[j];
                        long defid = tstat.timerDefinitionId;
                        timerColorMap.put(new Long(defid), "mediumspringgreen");
                    }
                }

                Element nodeEle = null;
                Element textEle = null;

                // Types 0 and 1 are black circles of radius 30, types 4 to 9 and 11 are fixed path
                // shapes around the centre, and 10 with every remaining type reaches the box
                // branch.
                switch (nodeType) {
                    case 0:
                        nodeEle = DOMUtils.createChildElement(doc, nodeContainer, "circle");

                        nodeEle.setAttribute("cx", Integer.toString(aPoint.x));
                        nodeEle.setAttribute("cy", Integer.toString(aPoint.y));
                        nodeEle.setAttribute("r", "30");
                        nodeEle.setAttribute("style", "fill:black; stroke:black");

                        // The start circle always shows the word Start, while type 1 shows the
                        // activity's own label.
                        drawText(aPoint.x, aPoint.y + 5, "Start", "fill:white", doc, nodeContainer);

                        break;
                    case 1:
                        nodeEle = DOMUtils.createChildElement(doc, nodeContainer, "circle");

                        nodeEle.setAttribute("cx", Integer.toString(aPoint.x));
                        nodeEle.setAttribute("cy", Integer.toString(aPoint.y));
                        nodeEle.setAttribute("r", "30");
                        nodeEle.setAttribute("style", "fill:black; stroke:black");
                        drawText(aPoint.x, aPoint.y + 5, ads.label, "fill:white", doc, nodeContainer);
                        break;
                    case 4:

                        drawPathShape(aPoint.x - 18, aPoint.y - 18, " l 9 0 l 9 5 l 9 -5 l 9 0 l 0 9 l -5 9 l 5 9 l 0 9 l -9 0 l -9 -5 l -9 5 l -9 0 l 0 -9 l 5 -9 l -5 -9 l 0 -9 z", new StringBuffer().append("stroke:black; fill:").append(color).toString(), doc, nodeContainer); //$NON-NLS-2$ //$NON-NLS-1$

                        break;
                    case 5:
                        drawPathShape(aPoint.x - 27, aPoint.y, " l 27 18 l 27 -18 l -27 -18 l -27 18 z", new StringBuffer().append("stroke:black; fill:").append(color).toString(), doc, nodeContainer); //$NON-NLS-2$ //$NON-NLS-1$

                        break;
                    case 6:
                        drawPathShape(aPoint.x - 18, aPoint.y - 12, " l 6 0 l 0 -6 l 24 0 l 0 6 l 6 0 l 0 24 l -6 0 l 0 6 l -24 0 l 0 -6 l -6 0 z", new StringBuffer().append("stroke:black; fill:").append(color).toString(), doc, nodeContainer); //$NON-NLS-2$ //$NON-NLS-1$

                        break;
                    case 7:
                        drawPathShape(aPoint.x - 40, aPoint.y - 12, " l 16 -13 l 48 0 l 16 13 l 0 24 l -16 13 l -48 0 l -16 -13 z", new StringBuffer().append("stroke:black; fill:").append(color).toString(), doc, nodeContainer); //$NON-NLS-2$ //$NON-NLS-1$

                        break;
                    case 9:   
                        drawPathShape(aPoint.x-40,aPoint.y-12," l 16 -13 l 48 0 l 16 13 l 0 24 l -16 13 l -48 0 l -16 -13 z","stroke:black; fill:"+color,doc, nodeContainer);
                        // Type 9 is the type 7 octagon plus a small black arrowhead drawn just
                        // above the centre.
                        drawPathShape(aPoint.x - 24,aPoint.y - 15," l 48 0 l -10 -4 l 3 4 l -3 4 l 10 -4 z","fill:black; stroke:black",doc, nodeContainer);

                        break;
                    case 8: 
                        drawPathShape(aPoint.x - 20, aPoint.y - 13, " l 40 0 l -13 25 l -14 0 z", new StringBuffer().append("stroke:black; fill:").append(color).toString(), doc, nodeContainer); //$NON-NLS-2$ //$NON-NLS-1$

                        break;
                    case 10:
                        //highlighted title bar, followed by the regular box
                        nodeEle = DOMUtils.createChildElement(doc, nodeContainer, "rect");
                        // Type 10 has no break: this 10 px bar sits just above the regular box and
                        // execution falls through to draw the box itself.
                        nodeEle.setAttribute("x", Integer.toString(aPoint.x - 51));
                        nodeEle.setAttribute("y", Integer.toString(aPoint.y - 44));
                        nodeEle.setAttribute("width", "102");
                        nodeEle.setAttribute("height", "10");
                        nodeEle.setAttribute("style", "fill:powderblue; stroke:black");

                    default:
                        // The box is 102 by 68, centred on the node centre; its lower half holds
                        // the label in a 100 by 35 text box.
                        nodeEle = DOMUtils.createChildElement(doc, nodeContainer, "rect");
                        nodeEle.setAttribute("x", Integer.toString(aPoint.x - 51));
                        nodeEle.setAttribute("y", Integer.toString(aPoint.y - 34));
                        nodeEle.setAttribute("width", "102");
                        nodeEle.setAttribute("height", "68");
                        nodeEle.setAttribute("style", new StringBuffer().append("stroke:black; fill:").append(color).toString()); //$NON-NLS-1$

                        drawTextBox(aPoint.x - 50, aPoint.y, 100, 35, ads.label, doc, nodeContainer);

                    // Only the role text box, in the upper half of the box, depends on
                    // supportRole; the timer loop after it runs for every node reaching this
                    // branch.
                    if(supportRole(ads))
                        drawTextBox(aPoint.x - 50, aPoint.y - 35, 100, 35, ads.role, doc, nodeContainer);
                        ActivityTimerDefinitionStruct[] timers = ads.timerDefinitions;

                        for (int j = 0; j < timers.length; j++) {
                            long defid = timers[j].timerDefinitionId;
                            String thisColor = (String) timerColorMap.get(new Long(defid));
                            if (thisColor == null) thisColor = timerColor;
                            // Clocks line up along the bottom edge from right to left: the first
                            // at x + 42, each next one 15 px further left, all 25 px below the
                            // centre.
                            drawClock(aPoint.x + 42 - 15 * j, aPoint.y + 25, thisColor, doc, nodeContainer);
                        }
                        break;
                       

                     case 11:
                         // Type 11 uses the same octagon as type 7, with the fixed text Remote
                         // instead of the label.
                         drawPathShape(aPoint.x-40,aPoint.y-12," l 16 -13 l 48 0 l 16 13 l 0 24 l -16 13 l -48 0 l -16 -13 z","stroke:black; fill:"+color,doc, nodeContainer);
                         drawText(aPoint.x, aPoint.y+5, "Remote", null, doc, nodeContainer);
                         break;
                }

            }

            return doc;

        } catch (Exception e) {
            // Any failure, including parse errors from getPointsArray, is logged and rethrown
            // wrapped with error code 19615.
            dLog.prnEx(e, "getDocument");
            throw new ServerOperationFailed(19615, e);
        }


    }

    /**
     * Calculates an endpoint for an arrow to fit on the edge of the node
     */
    private Point calcEndPoint(Point a, ActivityDefinitionStruct ads) {

        // Returns a point on the outline of the node's shape along the line from a toward the node
        // centre, so arrows touch the edge instead of the centre.
        int nodeType = (int) ads.activityTypeId;
        Point bp = bias[nodeType];
        Point ap = new Point(ads.posX, ads.posY);
        Point b = new Point(ap.x + bp.x, ap.y + bp.y);
        Point newEnd = new Point(b.x, b.y);

        // A vertical line has no finite slope, so it is handled first: the end goes 35 px above or
        // below the centre, on the side where a lies.
        if (b.x == a.x) {
            if (a.y > b.y) {
                return new Point(b.x, b.y + 35);
            } else {
                return new Point(b.x, b.y - 35);
            }
        }

        //m0x + b is the line equation       
        float slope = (float) (b.y - a.y) / (float) (b.x - a.x); //m0

        // Math.atan gives an angle between minus and plus a half turn, so its cosine is always
        // positive; the sign of the offset is then picked by which side a lies on. For centre
        // (118, 118) and a at (218, 118) the slope is 0 and the result is (150, 118), 32 px toward
        // a.
        if (nodeType == 0 || nodeType == 1 || nodeType == 8 || nodeType == 6 || nodeType == 4 || nodeType == 5) {
            //round nodes: end point lies on a circle around the center
            double angle = Math.atan(slope);
            if (a.x > b.x) {
                newEnd.y = b.y + (int) (32 * Math.sin(angle));
                newEnd.x = b.x + (int) (32 * Math.cos(angle));
            } else {
                newEnd.y = b.y - (int) (32 * Math.sin(angle));
                newEnd.x = b.x - (int) (32 * Math.cos(angle));
            }
            return newEnd;

        } else if (slope > 0.6792452830188679 || slope < -0.6792452830188679) {
            // Steep lines leave through the top or bottom: y moves 36 px toward a and x by 36 /
            // slope. The threshold is 36 / 53, the slope of the box's corner diagonal. Centre
            // (140, 125) and a at (160, 25) give slope -5 and the result (147, 89).
            if (a.y < b.y) {
                newEnd.y = b.y - 36;
                newEnd.x = b.x - (int) (36f / slope);
            } else {
                newEnd.y = b.y + 36;
                newEnd.x = b.x + (int) (36f / slope);
            }
            return newEnd;
        } else {
            // Shallow lines leave through a side: x moves 53 px toward a and y by 53 * slope.
            // Centre (140, 125) and a at (340, 225) give slope 0.5 and the result (193, 151).
            if (a.x > b.x) {
                newEnd.x = b.x + 53;
                newEnd.y = b.y + (int) (53f * slope);
            } else {
                newEnd.x = b.x - 53;
                newEnd.y = b.y - (int) (53f * slope);
            }
            return newEnd;
        }

    }

    /**
     * The path argument is in relative commands and must begin with a space, since only the
     * absolute start M x y is put in front of it.
     */
    private void drawPathShape(int startx, int starty, String path, String style, Document doc, Element parent) {
        Element nodeEle = DOMUtils.createChildElement(doc, parent, "path");
        nodeEle.setAttribute("d", new StringBuffer().append("M ").append(startx).append(" ").append(starty).append(path).toString());
        nodeEle.setAttribute("style", style);
    }

    /**
     * Draws one straight segment with the Triangle marker at its end; getDocument draws arrows
     * with drawPath instead.
     */
    private void drawLine(Point a, Point b, String style, Document doc, Element parent) throws Exception {
        Element lineEle = DOMUtils.createChildElement(doc, parent, "line");
        lineEle.setAttribute("x1", Integer.toString(a.x));
        lineEle.setAttribute("y1", Integer.toString(a.y));
        lineEle.setAttribute("x2", Integer.toString(b.x));
        lineEle.setAttribute("y2", Integer.toString(b.y));
        lineEle.setAttribute("style", style);
        lineEle.setAttribute("marker-end", "url(#Triangle)");
    }

    /**
     * Every arrow gets the Triangle marker from the defs block, which getDocument creates before
     * any arrow is drawn.
     */
    private void drawPath(String path, String style, Document doc, Element parent) throws Exception {
        Element pathEle = DOMUtils.createChildElement(doc, parent, "path");
        pathEle.setAttribute("d", path);
        pathEle.setAttribute("style", style);
        pathEle.setAttribute("marker-end", "url(#Triangle)");
    }


    /**
     * Null or empty text adds nothing; otherwise the text is centred horizontally on x, and y is
     * its baseline.
     */
    private void drawText(int x, int y, String text, String style, Document doc, Element parent) throws Exception {
        if (text == null || text.length() == 0) return;
        Element textEle = DOMUtils.createChildElement(doc, parent, "text", text);

        textEle.setAttribute("x", Integer.toString(x));
        textEle.setAttribute("y", Integer.toString(y));
        textEle.setAttribute("text-anchor", "middle");
        if (style != null)
            textEle.setAttribute("style", style);

    }

    /**
     * Wraps the text in a nested svg element so its own x and y count from the box's corner; null
     * or empty text adds nothing.
     */
    private void drawTextBox(int x, int y, int width, int height, String text, Document doc, Element parent) throws Exception {
        if (text == null || text.length() == 0) return;
        Element svgEle = DOMUtils.createChildElement(doc, parent, "svg");

        svgEle.setAttribute("x", Integer.toString(x));
        svgEle.setAttribute("y", Integer.toString(y));
        svgEle.setAttribute("width", Integer.toString(width));
        svgEle.setAttribute("height", Integer.toString(height));

        Element textEle = DOMUtils.createChildElement(doc, svgEle, "text", text);
        textEle.setAttribute("x", "1");
        textEle.setAttribute("y", "12");

    }

    /**
     * Appends a command letter and both coordinates, each followed by a space, so successive calls
     * build valid path data without extra separators.
     */
    private void addPoint(StringBuffer b, String comm, Point p) {
        b.append(comm);
        b.append(" ");
        b.append(Integer.toString(p.x));
        b.append(" ");
        b.append(Integer.toString(p.y));
        b.append(" ");
    }

    private void drawClock(int x, int y, String color, Document doc, Element parent) {
        //color can be red for non triggered clocks
        //and be mediumspringgreen for succesfully triggered clocks
        Element nodeEle = DOMUtils.createChildElement(doc, parent, "circle");
        nodeEle.setAttribute("cx", Integer.toString(x));
        nodeEle.setAttribute("cy", Integer.toString(y));
        nodeEle.setAttribute("r", "6");
        nodeEle.setAttribute("style", new StringBuffer().append("stroke:black; fill:").append(color).toString());

        // Both hands start at the circle's centre: one points 7 px straight up, the other 3 px
        // left and 2 px down.
        Element lineEle = DOMUtils.createChildElement(doc, parent, "line");
        lineEle.setAttribute("x1", Integer.toString(x));
        lineEle.setAttribute("y1", Integer.toString(y));
        lineEle.setAttribute("x2", Integer.toString(x));
        lineEle.setAttribute("y2", Integer.toString(y - 7));

        lineEle = DOMUtils.createChildElement(doc, parent, "line");
        lineEle.setAttribute("x1", Integer.toString(x));
        lineEle.setAttribute("y1", Integer.toString(y));
        lineEle.setAttribute("x2", Integer.toString(x - 3));
        lineEle.setAttribute("y2", Integer.toString(y + 2));

    }

    /**
     * Finds all outgoing arrows from specified Activity and returns them as an array
     */
    private ArrowDefinitionStruct[] getOutgoingArrows(ActivityDefinitionStruct ads) {
        // Linear scan keeping the plan's arrow order; an activity with no outgoing arrows gets an
        // empty array, never null.
        ArrowDefinitionStruct[] arrows = pds.arrowDefinitions;
        Vector outArrows = new Vector();
        for (int i = 0; i < arrows.length; i++) {
            if (ads.activityDefinitionId == arrows[i].srcActivityDefinitionId) outArrows.addElement(arrows[i]);
        }
        ArrowDefinitionStruct[] aArray = new ArrowDefinitionStruct[outArrows.size()];
        outArrows.copyInto(aArray);
        return aArray;
    }

    /**
     * Parses a comma-separated list of x,y integer pairs into points; null or empty input gives
     * null, not an empty array.
     */
    private Point[] getPointsArray(String sPoints) {

        Point[] points = null;

        if (sPoints != null && sPoints.length() > 0) {

            StringTokenizer stok = new StringTokenizer(sPoints, ",");
            // Two tokens make one point, so "10,20,30,40" gives (4 + 1) / 2 = 2 points.
            int numPoints = (stok.countTokens() + 1) / 2;
            points = new Point[numPoints];
            String coord = "";
            int ipoint = 0;

            // An odd token count makes the last nextToken throw NoSuchElementException, and a
            // token that is not an integer throws NumberFormatException.
            while (stok.hasMoreTokens()) {
                coord = stok.nextToken(); //extract X
                int x = new Integer(coord).intValue();
                coord = stok.nextToken(); //extract Y
                int y = new Integer(coord).intValue();
                points[ipoint] = new Point(x, y);
                ipoint++;
            }
        }
        return points;
    }

    /**
     * Linear scan of the plan's activities by id; returns null when no activity matches.
     */
    private ActivityDefinitionStruct getTargetActivity(long id) {
        for (int i = 0; i < pds.activityDefinitions.length; ++i) {
            if (pds.activityDefinitions[i].activityDefinitionId == id) return pds.activityDefinitions[i];
        }
        return null;
    }

    /**
     * Looks up the instance's activity for a definition id by linear scan; returns null when the
     * instance has none.
     */
    private ActivityInstanceStruct getActivityInstance(long actDefId) {
        for (int i = 0; i < pis.activities.length; ++i) {
            if (pis.activities[i].getActivityDefinitionId() == actDefId) return pis.activities[i];
        }
        return null;
    }
    
    /**
     * returns whether activity support role property or not
     * @param ads with activity to check
     * @return true if activity support role
     */
     private boolean supportRole(ActivityDefinitionStruct ads) {
       // Types 2 and 10 are the only ones for which getDocument draws the role text above the
       // label.
       long type = ads.activityTypeId;
       if(type == 2L ||
          type == 10L)
           return true;
       return false;
     }
}
