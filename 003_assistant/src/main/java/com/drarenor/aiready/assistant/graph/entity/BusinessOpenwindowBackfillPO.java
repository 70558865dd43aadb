/*
 * Maps one row of the business_openwindow_backfill table, in the public schema of the athena_agent
 * catalog, to a mutable JPA entity. Each column has a plain getter and setter. Equality is by
 * value across all seven columns.
 */
package com.drarenor.aiready.assistant.graph.entity;

import jakarta.persistence.Basic;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Objects;

@Entity
@Table(name = "business_openwindow_backfill", schema = "public", catalog = "athena_agent")
public class BusinessOpenwindowBackfillPO {
    /**
     * window_id is the primary key. Because it is a primitive long, an instance whose id was never
     * set reads as 0 rather than null.
     */
    @Id
    @Basic
    @Column(name = "window_id")
    private long windowId;
    @Basic
    @Column(name = "entity_code")
    private String entityCode;
    @Basic
    @Column(name = "job_code")
    private String jobCode;
    @Basic
    @Column(name = "backfill_schema")
    private String backfillSchema;
    @Basic
    @Column(name = "path")
    private String path;
    @Basic
    @Column(name = "product_name")
    private String productName;
    @Basic
    @Column(name = "product_version")
    private String productVersion;

    public long getWindowId() {
        return windowId;
    }

    public void setWindowId(long windowId) {
        this.windowId = windowId;
    }

    public String getEntityCode() {
        return entityCode;
    }

    public void setEntityCode(String entityCode) {
        this.entityCode = entityCode;
    }

    public String getJobCode() {
        return jobCode;
    }

    public void setJobCode(String jobCode) {
        this.jobCode = jobCode;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBackfillSchema() {
        return backfillSchema;
    }

    public void setBackfillSchema(String backfillSchema) {
        this.backfillSchema = backfillSchema;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    @Override
    public boolean equals(Object o) {
        // A reference match returns early. The getClass check, unlike instanceof, makes any
        // subclass instance unequal to this class.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BusinessOpenwindowBackfillPO that = (BusinessOpenwindowBackfillPO) o;
        // Compares every column, id included, so two rows with the same window_id but a different
        // path or product_version are not equal.
        return windowId == that.windowId && Objects.equals(entityCode, that.entityCode) && Objects.equals(jobCode, that.jobCode) && Objects.equals(path, that.path) && Objects.equals(backfillSchema, that.backfillSchema) && Objects.equals(productName, that.productName) && Objects.equals(productVersion, that.productVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent. Any
        // setter call therefore changes the hash, so an instance should not be mutated while it is
        // a key in a hash-based set or map.
        return Objects.hash(windowId, entityCode, jobCode, path, backfillSchema, productName, productVersion);
    }
}
