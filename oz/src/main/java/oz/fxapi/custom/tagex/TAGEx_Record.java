/*
 * A tag that marks a row as open by storing the RECORD marker under RECORD. On end it completes
 * the row, unless the marker has already been cleared.
 */
package oz.fxapi.custom.tagex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fx.dm.FXDataModule;

public class TAGEx_Record extends BodyTagSupport
{
   public int doStartTag() throws JspException
   {
      try
      {
         pageContext.setAttribute(TAGEx_Const.RECORD, TAGEx_Const.RECORD);
   
         return EVAL_BODY_BUFFERED;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
   
   public int doEndTag() throws JspException
   {
      try
      {
         // A nested data set tag may already have completed the row and cleared the marker.
         // Checking the marker keeps the row from being completed twice.
         if (TAGEx_Const.RECORD.equals(pageContext.getAttribute(TAGEx_Const.RECORD)))
         {
            FXDataModule dmodule = (FXDataModule) pageContext.getAttribute(TAGEx_Const.DATAMODULE);

            dmodule.completeRow();
            pageContext.setAttribute(TAGEx_Const.RECORD, "");
         }

         return EVAL_PAGE;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
}
