package com.teldavik.rw;

/**
 * Simple delegate which stores and retrieves the current Phone Booth Provisioning document
 * 
 * 
 */
interface SettingsDelegate {
    /**
     * Get the provisioning document
     * 
     * @return String representation of provisioning document
     */
    public String getProvisioningDocument();

    /**
     * Store the provisioning document
     * 
     * @param provDoc String representation of provisioning document
     * @return boolean true if successful; false otherwise
     */
    public boolean putProvisioningDocument(String provDoc);
}
