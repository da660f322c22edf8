/*
 * An opening tag that creates an empty data module and stores it in page scope under DATAMODULE.
 * The nested set, metadata, send and error tags read it from there.
 */
package oz.fxapi.custom.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fxapi.dm.FX_DataModule;

public class TAG_DataModule extends BodyTagSupport
{
   private static final long serialVersionUID = -209873798280319933L;

   private TAG_Send m_send;

   public void setSend(TAG_Send send)
   {
      m_send = send;
   }

   public int doStartTag() throws JspException
   {
      FX_DataModule dm = new FX_DataModule();
      pageContext.setAttribute(TAG_Const.DATAMODULE, dm);

      return EVAL_BODY_BUFFERED;
   }
}
