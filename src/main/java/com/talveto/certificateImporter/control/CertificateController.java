package com.talveto.certificateImporter.control;

public class CertificateController {
    // SKELETON: replace with the real implementation
    public void installCertificate() { }
}
