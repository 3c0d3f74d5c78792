package com.belnonex.iflow.model.wfcore;

import com.belnonex.iflow.model.workflow.AttachmentRef;

/**
 * A process instance attachment: its name and the document path it points to.
 */
public class AttachmentRefImpl implements AttachmentRef {
    private String _name;
    private String _path;

    /**
     * Both values are kept as given, null included, and never change afterwards.
     */
    AttachmentRefImpl(String name, String path) {
        _name = name;
        _path = path;
    }

    public String getName() {
        return _name;
    }

    public String getPath() {
        return _path;
    }
}
