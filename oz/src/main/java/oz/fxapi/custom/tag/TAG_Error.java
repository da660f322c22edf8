/*
 * A tag that sends its trimmed body text as an error message through the page's data module,
 * straight to the response stream. The content type and encoding follow the enclosing send tag:
 * plain XML is used only when that tag turns off both SDM and compression.
 */
package oz.fxapi.custom.tag;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fxapi.dm.FX_DataModule;

public class TAG_Error extends BodyTagSupport
{
   private static final long serialVersionUID = -7682647024030012665L;

   public int doStartTag() throws JspException
   {
      return EVAL_BODY_BUFFERED;
   }

   public int doAfterBody() throws JspException
   {
      FX_DataModule dm = (FX_DataModule) pageContext.getAttribute(TAG_Const.DATAMODULE);

      try
      {
         HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();
         // The direct parent must be the send tag.
         TAG_Send send = (TAG_Send) getParent();
         response.setContentType(!send.isSDM() && !send.isCompressed() ? "text/xml" : "application/octet-stream");
         dm.sendErrorMessage(response.getOutputStream(), send.isSDM(), send.isCompressed(), bodyContent.getString()
                                                                                                       .trim());
      }
      catch (Exception ex)
      {
         throw new JspException(ex.getMessage());
      }

      return SKIP_BODY;
   }
}
