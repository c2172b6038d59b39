/*
 * Signs an uploaded file in PAdES form with a certificate the agent already knows, and streams the
 * signed document back as the response body. doProcess parses the multipart request, looks up the
 * certificate by the posted id through the shared DropNSignManager, asks createSigner for a signer
 * and copies the result out. createSigner is the only format-specific step. A main method with a
 * nested thread class times parallel certificate lookups.
 */
package com.solritec.dropnsign.agent.server;

import com.solritec.dropnsign.agent.io.MultipartRequest;
import com.solritec.dropnsign.agent.manager.DropNSignManager;
import com.solritec.dropnsign.agent.sign.FileSigner;
import com.solritec.dropnsign.agent.sign.FileSignerPades;
import com.solritec.dropnsign.agent.sign.SignaturePosition;
import com.solritec.dropnsign.agent.sign.ValidatedCertificate;

import eu.europa.esig.dss.model.DSSDocument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Signs an uploaded PDF (multipart fields "file", "signaturePosition", "idCertificate")
 * and writes the signed document back.
 */
public class ServletIsolatedSignPades extends ServletGeneric {
  
  @Override
  protected void doProcess(final HttpServletRequest request, final HttpServletResponse response)
      throws ServletException, IOException {

    try {

      MultipartRequest multipartRequest = new MultipartRequest(request);

      FileItem fileItem = multipartRequest.getFileItem("file");

      String idCertificate = multipartRequest.getParameter("idCertificate");

      ValidatedCertificate validatedCertificate =
          DropNSignManager.getManager().getValidatedCertificate(idCertificate);

      // Creating signature.
      FileSigner signer = createSigner(multipartRequest, fileItem.get(), validatedCertificate);
      DSSDocument signedDocument = signer.sign();

      // Setting response header
      response.setContentType(signedDocument.getMimeType().getMimeTypeString());

      // The content type is set before anything is written because headers are committed once the
      // body starts; both streams close after the copy.
      try (InputStream is = signedDocument.openStream(); OutputStream out = response.getOutputStream()) {
        IOUtils.copy(is, out);
      }

    } catch (Exception e) {
      // Any failure, whether in parsing, lookup, signing or the copy, is logged with its stack
      // trace and rethrown wrapped in a ServletException.
      DropNSignManager.getDSLogger().error(e.getMessage(), e);
      throw new ServletException(e);
    }

  }

  /**
   * Creates the signer of the posted file: PAdES, with the seal at the posted position.
   */
  protected FileSigner createSigner(MultipartRequest multipartRequest, byte[] file,
      ValidatedCertificate validatedCertificate) throws Exception {
      // signaturePosition must hold JSON object text; malformed text makes the JSONObject
      // constructor throw, and doProcess turns that into a ServletException.
      SignaturePosition signaturePosition =
          new SignaturePosition(new JSONObject(multipartRequest.getParameter("signaturePosition")));
      return new FileSignerPades(file, validatedCertificate, signaturePosition);
  }

  /**
   * Each thread performs one timed lookup of a fixed certificate id and prints its iteration, the
   * result and the elapsed milliseconds; errors are only printed.
   */
  static class ThreadToken extends Thread {

    private final String idCertificate = "EBAE2DC5139315266CAEE7D42B180D2A5A029F2F39865832063C2B1B6DDD683B";
    private int iteration;

    public ThreadToken(int iteration) {
      this.iteration = iteration;
    }

    @Override
    public void run() {

      try {

        long startTime = System.currentTimeMillis();
        ValidatedCertificate validatedCertificate = DropNSignManager.getManager()
            .getValidatedCertificate(idCertificate);
        long endTime = System.currentTimeMillis();
        System.out.println("Iteration : " + iteration + " : " + validatedCertificate + " | "
            + (endTime - startTime) + " milliseconds");

      } catch (Exception e) {
        e.printStackTrace();
      }

    }

  }

  // Times concurrent *getValidatedCertificate* calls
  public static void main(String[] args) throws Exception {
    // Obtains the manager once on the main thread before any lookup thread starts.
    DropNSignManager.getManager();

    // Starts threads numbered 1 to 100 without joining them, so the output follows completion
    // order, not numbering.
    for (int i = 0; i < 100; i++) {
      Thread thread = new ThreadToken(i + 1);
      thread.start();
    }
  }

}
