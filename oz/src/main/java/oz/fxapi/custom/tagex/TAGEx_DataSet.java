package oz.fxapi.custom.tagex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fx.dm.FXDataModule;
import oz.util.OZString;

public class TAGEx_DataSet extends BodyTagSupport
{
   private String m_name;

   public String getName()
   {
      return m_name;
   }

   public void setName(String name)
   {
      m_name = name;
   }

   /**
    * The set that DATASET named when this set started; it is current again when this set ends.
    */
   private String m_outerName;

   public int doStartTag() throws JspException
   {
      try
      {
         FXDataModule dmodule = (FXDataModule) pageContext.getAttribute(TAGEx_Const.DATAMODULE);

         m_outerName = (String) pageContext.getAttribute(TAGEx_Const.DATASET);
         // An empty DATASET name means this is the first set on the page, so binding starts only
         // once.
         if (OZString.isNullOrEmpty(m_outerName))
         {
            dmodule.startBinding();
         }

         // A record still open in an enclosing set is completed before the nested set starts. The
         // marker is cleared so that TAGEx_Record does not complete it again.
         if (TAGEx_Const.RECORD.equals(pageContext.getAttribute(TAGEx_Const.RECORD)))
         {
            dmodule.completeRow();
            pageContext.setAttribute(TAGEx_Const.RECORD, "");
         }

         dmodule.startSet(m_name);
         // Column tags read this name to find the field map.
         pageContext.setAttribute(TAGEx_Const.DATASET, m_name);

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

         dmodule.endSet(m_name);

         // The enclosing set's columns follow; after a top-level set DATASET keeps its name, so
         // binding is not started again. The field map stays for the set's next start.
         if (!OZString.isNullOrEmpty(m_outerName))
         {
            pageContext.setAttribute(TAGEx_Const.DATASET, m_outerName);
         }
         return EVAL_PAGE;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
}
