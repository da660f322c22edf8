package oz.fxapi.custom.tagex;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fx.dm.FXDataModule;
import oz.util.IntHashMap;
import oz.util.OZString;

public class TAGEx_DataSetMeta extends BodyTagSupport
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

   private String m_masterSetName;

   public String getMasterSetName()
   {
      return m_masterSetName;
   }

   public void setMasterSetName(String masterSetName)
   {
      this.m_masterSetName = masterSetName;
   }

   public int doStartTag() throws JspException
   {
      try
      {
         FXDataModule dmodule = (FXDataModule) pageContext.getAttribute(TAGEx_Const.DATAMODULE);
   
         // Without a master name the set is added on its own; otherwise it is tied to the named
         // master.
         if (OZString.isNullOrEmpty(m_masterSetName))
         {
            dmodule.addDataSet(m_name);
         }
         else
         {
            dmodule.addDataSet(m_name, m_masterSetName);
         }
         
         pageContext.setAttribute(TAGEx_Const.DATASETMETA, m_name);
         
         // A fresh, empty field map is stored under the set's own name. Field tags fill it, and
         // the column tags of every start of the set read it.
         IntHashMap dsMap = new IntHashMap();
         pageContext.setAttribute(m_name, dsMap);
      
         return EVAL_BODY_BUFFERED;
      }
      catch (Throwable ex)
      {
         throw new JspException(ex);
      }
   }
}
