/*
 * Keeps one VectorStore per agent name, and each method first resolves its store through store().
 * Only the agent named by ConstantUtils.AGENT_NAME has a store, so any other name fails with
 * IllegalArgumentException before the store is touched.
 */
package com.drarenor.aiready.assistant.component;

import com.drarenor.aiready.assistant.component.domain.AiSearchRequest;
import com.drarenor.aiready.assistant.util.ConstantUtils;

import java.util.List;
import java.util.Map;

import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.ai.vectorstore.VectorStore;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Stores and searches documents in the vector store of an agent; agent "generate" is the pgvector
 * table vector_store_generate.
 */
@Component
public class EmbeddingService {

    private final Map<String, VectorStore> stores;

    public EmbeddingService(@Qualifier("assistantOpenAiPgVectorStore") VectorStore generateStore) {
        // Map.of gives an unmodifiable map with this single entry, and no store can be added after
        // construction.
        this.stores = Map.of(ConstantUtils.AGENT_NAME, generateStore);
    }

    public List<Document> searchDocuments(AiSearchRequest request) {
        SearchRequest.Builder builder = SearchRequest.builder().query(request.getQuery())
                .topK(request.getTopK()).similarityThreshold(request.getSimilarityThreshold());
        // Without a filter expression the search covers the whole store, limited only by topK and
        // the similarity threshold.
        if (request.getFilterExpression() != null) {
            builder.filterExpression(request.getFilterExpression());
        }
        return store(request.getAgent()).similaritySearch(builder.build());
    }

    public void addDocuments(String agent, List<Document> documents) {
        // An empty list returns at once, so even an unknown agent passes without an exception in
        // that case.
        if (!documents.isEmpty()) {
            store(agent).add(documents);
        }
    }

    public void deleteDocuments(String agent, List<String> ids) {
        // Unlike addDocuments, this does not skip an empty id list; the list goes to the store as
        // given.
        store(agent).delete(ids);
    }

    private VectorStore store(String agent) {
        VectorStore store = stores.get(agent);
        if (store == null) {
            throw new IllegalArgumentException("no vector store for agent " + agent);
        }
        return store;
    }
}
