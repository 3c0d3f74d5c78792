package com.belnonex.iflow.common.wfapp;

/**
 * Names shared by the workflow application packager and its manifest.
 */
public class WFAppConstants
{
    /** Folder below the server root in which packages are built and unpacked. */
    public static final String PACKAGE_FOLDER = "wfapps";

    /** Name of the manifest file inside a package archive. */
    public static final String ARCHIVED_MANIFEST_FILE = "manifest.xml";

    /** Virtual path patterns that a manifest maps to the real paths of a server. */
    public static final String IBPM_SERVER_ROOT_PATTERN = "%IBPM_SERVER_ROOT%";
    /**
     * Each pattern keeps its percent signs. A manifest writes it literally at the start of a file
     * path, as in %IBPM_WWW_ROOT%/forms/a.html.
     */
    public static final String IBPM_WWW_URL_PATTERN = "%IBPM_WWW_URL%";
    public static final String IBPM_WWW_ROOT_PATTERN = "%IBPM_WWW_ROOT%";
    public static final String SERVER_ROOT_PATTERN = "%SERVER_ROOT%";
    /** The document store roots are numbered: "%IBPM_DMS_ROOT0%", "%IBPM_DMS_ROOT1%", ... */
    public static final String IBPM_DMS_ROOT_PATTERN = "%IBPM_DMS_ROOT%";
}
