/*
 * The outermost streaming tag. On start it picks a data module kind from its flags, binds the
 * module to the response output stream and stores it under DATAMODULE. On end it ends binding and
 * finishes the module. The nested set, record, column, parameter and error tags read the module
 * from that attribute, so everything they write goes straight to the response between these two
 * calls. Each flag accepts any text and is off only for FALSE, in any case.
 */
package oz.fxapi.custom.tagex;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fx.dm.FXDataModule;
import oz.fx.dm.FXDataModuleFactory;

public class TAGEx_DataModule extends BodyTagSupport
{
   private boolean m_isCompressed = true;
   private boolean m_isSDM        = true;
   private boolean m_isConcurrent = false;

   public boolean isCompressed()
   {
      return m_isCompressed;
   }

   public void setIsCompressed(String isCompressed)
   {
      m_isCompressed = !"FALSE".equalsIgnoreCase(isCompressed);
   }

   public boolean isSDM()
   {
      return m_isSDM;
   }

   public void setIsSDM(String isSDM)
   {
      m_isSDM = !"FALSE".equalsIgnoreCase(isSDM);
   }

   public boolean isConcurrent()
   {
      return m_isConcurrent;
   }

   public void setIsConcurrent(String isConcurrent)
   {
      m_isConcurrent = !"FALSE".equalsIgnoreCase(isConcurrent);
   }

   public int doStartTag() throws JspException
   {
      try
      {
         HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();

         FXDataModule        dmodule = null;
         // With SDM on, the concurrent flag chooses a concurrent or batch module. Without SDM the
         // XML batch module is used and the concurrent flag is ignored.
         if (isSDM())
         {
            if (this.isConcurrent())
            {
               dmodule = FXDataModuleFactory.createConcurrentDataModule();
            }
            else
            {
               dmodule = FXDataModuleFactory.createBatchDataModule();
            }
         }
         else
         {
            dmodule = FXDataModuleFactory.createBatchXmlDataModule();
         }

         dmodule.initialize(this.isCompressed(), response.getOutputStream());
         pageContext.setAttribute(TAGEx_Const.DATAMODULE, dmodule);

         // As in the other tags, the content type is text/xml only when neither SDM nor
         // compression is on.
         response.setContentType(!this.isSDM() && !this.isCompressed() ? "text/xml" : "application/octet-stream");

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
         FXDataModule dmodule = (FXDataModule) pageContext.getAttribute(TAGEx_Const.DATAMODULE);

         dmodule.endBinding();
         dmodule.finish();

         return EVAL_PAGE;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
}
