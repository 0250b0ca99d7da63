/*
 * Holds the parsed JSON reply of an app-version check: Gson maps each JSON key to the private
 * field carrying the matching SerializedName, and the getters and setters simply read and write
 * those fields.
 */
package ir.quadaza.atlastamin_customer;

import com.google.gson.annotations.SerializedName;

public class VersionResponse {
    @SerializedName("description")
    private String description;
    @SerializedName("downloadUrls")
    private DownloadUrl[] downloadUrls;
    @SerializedName("latestVersion")
    private String latestVersion;
    /**
     * A missing JSON key leaves this and updateRequired at false.
     */
    @SerializedName("updateExist")
    private boolean updateExist;
    @SerializedName("updateRequired")
    private boolean updateRequired;

    public String getLatestVersion() {
        return this.latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public boolean isUpdateExist() {
        return this.updateExist;
    }

    public void setUpdateExist(boolean updateExist) {
        this.updateExist = updateExist;
    }

    public boolean isUpdateRequired() {
        return this.updateRequired;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DownloadUrl[] getDownloadUrls() {
        return this.downloadUrls;
    }

    public void setDownloadUrls(DownloadUrl[] downloadUrls) {
        this.downloadUrls = downloadUrls;
    }

    /**
     * Being static lets Gson create each array element without an enclosing VersionResponse
     * instance.
     */
    public static class DownloadUrl {
        @SerializedName("url")
        private String url;

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
