package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.io.MultipartRequest;
import com.solritec.dropnsign.agent.sign.FileSigner;
import com.solritec.dropnsign.agent.sign.FileSignerCades;
import com.solritec.dropnsign.agent.sign.ValidatedCertificate;

/**
 * Signs an uploaded file of any kind (multipart fields "file" and "idCertificate") in CAdES and
 * writes the signed document back.
 */
public class ServletIsolatedSignCades extends ServletIsolatedSignPades {

  private static final long serialVersionUID = 1L;

  @Override
  protected FileSigner createSigner(MultipartRequest multipartRequest, byte[] file,
      ValidatedCertificate validatedCertificate) throws Exception {
    return new FileSignerCades(file, validatedCertificate);
  }

}
