package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.io.MultipartRequest;
import com.solritec.dropnsign.agent.sign.FileSigner;
import com.solritec.dropnsign.agent.sign.FileSignerXades;
import com.solritec.dropnsign.agent.sign.ValidatedCertificate;

/**
 * Signs an uploaded file of any kind (multipart fields "file" and "idCertificate") in XAdES and
 * writes the signed document back.
 */
public class ServletIsolatedSignXades extends ServletIsolatedSignPades {

  private static final long serialVersionUID = 1L;

  @Override
  protected FileSigner createSigner(MultipartRequest multipartRequest, byte[] file,
      ValidatedCertificate validatedCertificate) throws Exception {
    return new FileSignerXades(file, validatedCertificate);
  }

}
