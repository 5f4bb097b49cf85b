package com.m7.wide.jsp;

import com.m7.wide.ConfigException;
import com.m7.wide.LogMgr;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.TagLibReader;
import com.m7.wide.mldoc.TagLibrary;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
 * TldTagLibrary is an implementation of a TagLibrary for a tld file.
 */
public class TldTagLibrary extends TagLibrary {

    /**
     * Whether this tag library has functions
     */
    private boolean mHasFunctions;

    /**
     * if this tag lib declares functions then cache the TldDocument
     * in order to reuse it to get function tag elems. transient since
     * this tag libs may need to be serialized but their tld docs don't.
     */
    private transient TldDocument mTldDoc;




    /**
     * Construct a TldTagLibrary for given url in the given web app.
     *
     * @param url the jsp tld url
     * @param webApp the web app to query for functions (to parse the tld, etc.)
     */
    protected TldTagLibrary(URL url, WebApp webApp) {
        super(url, webApp);
    }

    /**
     * Construct a TldTagLibrary for deserialization.
     */
    public TldTagLibrary() {
    }

    public boolean hasFunctions() {
        return mHasFunctions;
    }

    public TldDocument getTldDocument() {
        // The assert flags callers that skip hasFunctions; with assertions off, such callers get
        // null.
        assert mHasFunctions;
        if (!mHasFunctions)
            return null;
        // mTldDoc is transient, so after deserialization it is reread here while mHasFunctions
        // survives. On failure the error is logged, null is returned, and the next call tries
        // again.
        if (mTldDoc == null) {
            try {
                mTldDoc = readTldDocument();
            }
            catch (ConfigException ex) {
                LogMgr.getUnhandledExceptionLogger().error
                    ("TldTagLibrary.getFunctions", ex);
            }
        }
        return mTldDoc;
    }

    private TldDocument readTldDocument()
        throws ConfigException {

        try {
            return
                (TldDocument) DocumentFactory.createDocument(
                    getUrl(), getWebApp()
                    );
        }
        catch (DocumentException ex) {
            throw new ConfigException(ex);
        }
    }

    protected TagLibReader getTagLibReader(WebApp webapp)
        throws ConfigException {

        TldDocument document = readTldDocument();
        // Both fields are set on every parse, so a reparse that finds no functions drops a
        // previously kept document.
        if (!document.getFunctions().isEmpty()) {
            mHasFunctions = true;
            mTldDoc = document;
        }
        else {
            mHasFunctions = false;
            mTldDoc = null;
        }
        return new TldTagLibReader(document);
    }
}
