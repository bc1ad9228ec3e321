/*
 * Holds one data encryption key record as read from JSON: the org it belongs to, the provider
 * setting it uses, its key id and key detail, and whether it is the org's active key. Fields are
 * set only in the constructor and have no setters. The encryption service groups these records by
 * application setting id to build providers and by org to find each org's active key. Identity
 * rests on the key id alone.
 */
package com.drateno.common.core.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class EncryptionSetting {

    @JsonProperty
    private Integer orgId;

    @JsonProperty
    private Integer applicationSettingId;

    @JsonProperty
    private Integer dataEncryptionKeyId;

    @JsonProperty
    private String applicationSetting;

    @JsonProperty
    private String dataEncryptionKeyDetail;

    @JsonProperty
    private boolean active;

    /**
     * Jackson calls this constructor, and the key detail is read from the JSON property
     * dataEncryptionKeySetting and stored in the field dataEncryptionKeyDetail.
     */
    public EncryptionSetting(
            @JsonProperty("orgId") Integer orgId,
            @JsonProperty("applicationSettingId") Integer applicationSettingId,
            @JsonProperty("dataEncryptionKeyId") Integer dataEncryptionKeyId,
            @JsonProperty("applicationSetting") String applicationSetting,
            @JsonProperty("dataEncryptionKeySetting") String dataEncryptionKeySetting,
            @JsonProperty("active") boolean active) {
        this.orgId = orgId;
        this.applicationSettingId = applicationSettingId;
        this.dataEncryptionKeyId = dataEncryptionKeyId;
        this.applicationSetting = applicationSetting;
        this.dataEncryptionKeyDetail = dataEncryptionKeySetting;
        this.active = active;
    }

    public Integer getOrgId() {
        return orgId;
    }

    public Integer getApplicationSettingId() {
        return applicationSettingId;
    }

    public Integer getDataEncryptionKeyId() {
        return dataEncryptionKeyId;
    }

    public String getApplicationSetting() {
        return applicationSetting;
    }

    public String getDataEncryptionKeyDetail() {
        return dataEncryptionKeyDetail;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public String toString() {
        // The application setting and the key detail are left out of the text, so logging a
        // setting does not print the provider config or the key detail.
        return "EncryptionSetting{" +
                "orgId=" + orgId +
                ", applicationSettingId=" + applicationSettingId +
                ", dataEncryptionKeyId='" + dataEncryptionKeyId + '\'' +
                ", active=" + active +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EncryptionSetting that = (EncryptionSetting) o;
        // Two settings are equal when their key ids match, whatever their org, provider setting or
        // active flag; hashCode hashes the same single field so the two stay consistent.
        return dataEncryptionKeyId.equals(that.dataEncryptionKeyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataEncryptionKeyId);
    }
}
