/*
 * Base for a language's code completion. A caller stores one request's script, partition and caret
 * through initialize, and the subclass reads them through the protected getters when getProposals
 * runs. An instance holds a single request at a time, so a later initialize replaces all of the
 * earlier values. getProposals depends on initialize having been called first.
 */
package com.m7.wide.mldoc.assist;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.parser.SourceReader;

/**
 * Code completion inside a script: {@link #initialize} with the script's source and the caret,
 * then {@link #getProposals()}.
 */
public abstract class ContentAssistant {

    private SourceReader mReader;

    private int mPartitionOffset;

    private String mPartitionType;

    private Document mDocument;

    /**
     * This is a document offset, not an index into the reader's text. Subtract getPartitionOffset
     * to index the script: a script at 200 with the caret at 207 gives index 7.
     */
    private int mCompletionOffset;

    private AssistContextInfo mContextInfo;

    /**
     * @param reader the script's source
     * @param partitionOffset the source offset where the script starts
     * @param partitionType the kind of the script's partition
     * @param doc the document
     * @param completionOffset the source offset of the caret
     * @param aci where the script sits
     */
    public void initialize(SourceReader reader, int partitionOffset, String partitionType, Document doc,
                           int completionOffset, AssistContextInfo aci) {
        mReader = reader;
        mPartitionOffset = partitionOffset;
        mPartitionType = partitionType;
        mDocument = doc;
        mCompletionOffset = completionOffset;
        mContextInfo = aci;
    }

    protected SourceReader getReader() {
        return mReader;
    }

    protected int getPartitionOffset() {
        return mPartitionOffset;
    }

    protected String getPartitionType() {
        return mPartitionType;
    }

    protected int getCompletionOffset() {
        return mCompletionOffset;
    }

    protected Document getDocument() {
        return mDocument;
    }

    protected AssistContextInfo getContextInfo() {
        return mContextInfo;
    }

    /**
     * @return the completions at the caret
     */
    public abstract ContentAssistantProposal[] getProposals();
}
