package com.drarenor.aiready.publish.dto;

import java.util.HashMap;

/**
 * An entry of apiMetadata.json. It keeps every field of the entry, since the whole entry is
 * stored as the api content.
 */
public class ApiMetadataDto extends HashMap<String, Object> {

    public String getApiId() {
        return (String) get("apiId");
    }

    public String getType() {
        return (String) get("type");
    }

    public String getDisplayName() {
        return (String) get("displayName");
    }
}
