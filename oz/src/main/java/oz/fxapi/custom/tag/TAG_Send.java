/*
 * A tag that writes the page's data module to the response, either as SDM or as XML, compressed or
 * not. Two attributes choose the form, and both default to true. After a successful write the body
 * is skipped; when writing throws, the body is evaluated instead.
 */
package oz.fxapi.custom.tag;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fxapi.dm.FX_DataModule;
import oz.util.OZStream;

public class TAG_Send extends BodyTagSupport
{
   private static final long serialVersionUID = 883285219436246597L;

   private boolean           m_isCompressed   = true;

   public boolean isCompressed()
   {
      return m_isCompressed;
   }

   public void setIsCompressed(String isCompressed)
   {
      // Any value other than FALSE, in any case, turns the flag on, and so does null.
      m_isCompressed = !"FALSE".equalsIgnoreCase(isCompressed);
   }

   private boolean m_isSDM = true;

   public boolean isSDM()
   {
      return m_isSDM;
   }

   public void setIsSDM(String isSDM)
   {
      m_isSDM = !"FALSE".equalsIgnoreCase(isSDM);
   }

   public int doStartTag() throws JspException
   {
      FX_DataModule dm = (FX_DataModule) pageContext.getAttribute(TAG_Const.DATAMODULE);
      HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();

      ServletOutputStream os = null;
      try
      {
         os = response.getOutputStream();


         // The content type is text/xml only when both flags are off; for example, SDM true with
         // compression false still gives an octet stream.
         response.setContentType(!m_isSDM && !m_isCompressed ? "text/xml" : "application/octet-stream");
         dm.write(response.getOutputStream(), m_isSDM, m_isCompressed);
      }
      catch (Exception ex)
      {
         // a failed write is swallowed and the page continues
         return EVAL_BODY_BUFFERED;
      }
      finally
      {
         OZStream.flush(os);
      }

      return SKIP_BODY;
   }
}
