/*
 * Adds the Azure endpoint and deployment name to the inherited encrypted key. Setters trim and
 * store "" for null, and getters also turn a null field into "", so callers never get null.
 */
package t3.utils.connman.ai;

/**
 * The account of an Azure OpenAI service: API key, endpoint URL and the deployment (model) name.
 */
public class AzureProviderConfig extends ProviderConfig {

    private String endpoint = "";
    private String deploymentName = "";

    public String getEndpoint() {
        return endpoint == null ? "" : endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint == null ? "" : endpoint.trim();
    }

    public String getDeploymentName() {
        return deploymentName == null ? "" : deploymentName;
    }

    public void setDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName == null ? "" : deploymentName.trim();
    }
}
