package oz.fxapi.custom.tagex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fx.dm.FXDataModule;

public class TAGEx_Error extends BodyTagSupport
{
   public int doStartTag() throws JspException
   {
      return EVAL_BODY_BUFFERED;
   }

   public int doEndTag() throws JspException
   {
      try
      {
         FXDataModule dm = (FXDataModule) pageContext.getAttribute(TAGEx_Const.DATAMODULE);
         // The trimmed body text is passed to the module as the error message, and the rest of
         // the page, the data module's end tag included, is skipped.
         dm.sendError(bodyContent.getString().trim());
         
         return SKIP_PAGE;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
}
