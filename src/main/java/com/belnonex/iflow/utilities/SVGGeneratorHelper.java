package com.belnonex.iflow.utilities;

import com.belnonex.iflow.common.DebugLog;
import com.belnonex.iflow.dbadapter.dataobjects.ProcessDefinitionStruct;

/**
 * The drawing of a plan for a page (JSP): the SVG element alone, to be placed inline in HTML.
 */
public class SVGGeneratorHelper {

    private static DebugLog dLog = new DebugLog("SVGGeneratorHelper");

    /** The plan's svg element without the XML declaration; "" when the plan cannot be drawn. */
    public String getJSPSVGString(ProcessDefinitionStruct pds) {
        try {
            String svg = new SVGGenerator(pds).getSVG();
            // Drops everything before the first <svg, the XML declaration included; an output
            // without <svg throws here and yields "".
            return svg.substring(svg.indexOf("<svg"));
        } catch (Exception e) {
            dLog.prnEx(e, "getJSPSVGString");
            return "";
        }
    }
}
