/*
 * Rebuilds two derived stores for one job from the database. pg2VectorStore formats each job row
 * as a labelled text block tagged with the job code, deletes any "generate" vector documents
 * already carrying that tag, then adds the new ones. pg2pg turns the job's UI entity rows into
 * DTOs, renders them as Markdown and as a JSON array, and saves both with the root entity's
 * summary fields through the job info repository. The two methods share no state and may be called
 * in any order.
 */
package com.drarenor.aiready.assistant.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.aiready.assistant.component.EmbeddingService;
import com.drarenor.aiready.assistant.component.domain.AiSearchRequest;
import com.drarenor.aiready.assistant.graph.entity.KnoJobUiDataEntityMetadataPO;
import com.drarenor.aiready.assistant.repository.KnoJobInfoRepository;
import com.drarenor.aiready.assistant.repository.SclRepository;
import com.drarenor.aiready.assistant.service.deploy.dto.PgUIEntityQueryDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.ai.document.Document;
import org.springframework.ai.vectorstore.SearchRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class PostgreToVectorStoreService {

    @Autowired
    EmbeddingService aiEmbeddingService;

    private final SclRepository sclRepository;
    private final KnoJobInfoRepository knoJobInfoRepository;

    public PostgreToVectorStoreService( SclRepository sclRepository, KnoJobInfoRepository knoJobInfoRepository) {
        this.sclRepository = sclRepository;
        this.knoJobInfoRepository = knoJobInfoRepository;
    }

    /**
     * Old and new documents are matched only by their "source" metadata, which is the job code. If
     * the query returns no rows, the old documents are still deleted and nothing is added.
     */
    public void pg2VectorStore(String product, String version, String jobCode) {

        List<Map<String, Object>> jobList = sclRepository.getJobsToVector(product, version, jobCode);

        List<String> contents = new ArrayList<>();
        for (Map<String, Object> map : jobList) {
            String description = (String)map.get("description");
            String name = (String)map.get("name");
            String functionCode = (String)map.get("function_code");

            // Product, version and job code come from the arguments, so they are the same in every
            // block. Only name, function code and description vary per row. A missing key formats
            // as the text "null".
            String content = String.format("""
                    产品名称：%s
                    版本：%s
                    作业编码：%s
                    作业名称：%s
                    作业功能：%s
                    作业描述：%s
                    """, product, version, jobCode, name, functionCode, description);

            contents.add(content);
        }

        // The job code is used twice: as the metadata tag on every new document and as the search
        // query that finds old ones.
        String sourceMetadataName = jobCode;

        List<Document> docs = contents.stream()
                .map(c -> new Document(
                        c,
                        Map.of("source", sourceMetadataName)))
                .collect(Collectors.toList());

        AiSearchRequest searchRequest = new AiSearchRequest();
        searchRequest.setAgent("generate");
        searchRequest.setSimilarityThreshold(SearchRequest.SIMILARITY_THRESHOLD_ACCEPT_ALL);
        searchRequest.setQuery(sourceMetadataName);
        // Stale documents are looked up among the documents nearest to the job code (up to the
        // request's topK) with no similarity cut-off; only exact source matches are deleted below.
        List<Document> documentsBykw = aiEmbeddingService.searchDocuments(searchRequest);

        List<String> documentsToDelete = new ArrayList<>();
        for (Document document : documentsBykw) {
            // Every returned document is expected to carry a "source" entry, since toString is
            // called on it directly.
            String source = document.getMetadata().get("source").toString();
            if (source.equals(sourceMetadataName)) {
                documentsToDelete.add(document.getId());
            }
        }
        // The delete call is skipped when no result matched the tag.
        if (!CollectionUtils.isEmpty(documentsToDelete)) {
            aiEmbeddingService.deleteDocuments("generate", documentsToDelete);
        }
        // This runs after the delete, and the search ran before either, so the new documents are
        // never in the delete list.
        aiEmbeddingService.addDocuments("generate", docs);
    }

    /**
     * Returns without saving anything when the repository yields null or no rows, so an earlier
     * saved record is left as it was.
     */
    public void pg2pg(String product, String version, String jobCode) {
        List<Map<String, Object>> jobList = sclRepository.getBusinessJobUiEntity(product, version, jobCode);
        if (jobList == null || jobList.size()==0) {
            return;
        }

        List<PgUIEntityQueryDTO> list = PgUIEntityQueryDTO.convertToList(jobList);
        // The repository's list must be mutable. Only the converted DTO list is used after this
        // point.
        jobList.clear();

        StringBuilder entityMarkdown = new StringBuilder();
        StringBuilder dictMarkDown = new StringBuilder();

        PgUIEntityQueryDTO.convertToMarkdown(entityMarkdown, dictMarkDown, list);
        List<Map> jsonArray = PgUIEntityQueryDTO.convertToJSONArray(list);
        // At least one entity must have type "root" (case-insensitive), or get(0) throws. The
        // first one found supplies the summary fields.
        PgUIEntityQueryDTO rootEntity = list.stream()
                .filter(x -> "root".equalsIgnoreCase(x.getUiEntityType()))
                .toList()
                .get(0);

        KnoJobUiDataEntityMetadataPO po = new KnoJobUiDataEntityMetadataPO();
        po.setProductName(product);
        po.setProductVersion(version);
        po.setJobCode(jobCode);
        po.setUiEntityCode(rootEntity.getUiEntityCode());
        po.setUiEntityDisplayName(rootEntity.getUiEntityDisplayName());
        po.setUiEntityDescription(rootEntity.getUiEntityDescription());
        // The stored content is the DTO list as a JSON array string. The Markdown column gets the
        // entity text built above.
        po.setUiEntityContent(JSONObject.toJSONString(jsonArray));
        po.setUiEntityContentMd(entityMarkdown.toString());
        po.setBusinessObjectCode(rootEntity.getBusinessObjectCode());

        knoJobInfoRepository.saveEntityContent(po);
    }

}
