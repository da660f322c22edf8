/*
 * A tag that creates a named data set. At top level it goes into the data module; when nested
 * inside another data set tag, it becomes a detail set of that set's last record. A stack in page
 * scope under DATASET tracks the open sets: start pushes and end pops, so record tags always see
 * the innermost set.
 */
package oz.fxapi.custom.tag;

import java.util.Stack;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import oz.fxapi.dm.FX_DataModule;
import oz.fxapi.dm.FX_DataSet;
import oz.fxapi.dm.FX_Record;

public class TAG_DataSet extends BodyTagSupport
{
   private static final long serialVersionUID = -2834935617574713406L;

   private String            m_name;

   public String getName()
   {
      return m_name;
   }

   public void setName(String name)
   {
      m_name = name;
   }

   @SuppressWarnings("unchecked")
   public int doStartTag() throws JspException
   {
      FX_DataSet dsR = new FX_DataSet(getName());
      FX_DataModule dm = (FX_DataModule) pageContext.getAttribute(TAG_Const.DATAMODULE);

      Stack<FX_DataSet> stack = (Stack<FX_DataSet>) pageContext.getAttribute(TAG_Const.DATASET);
      if (null == stack)
      {
         stack = new Stack<FX_DataSet>();
         pageContext.setAttribute(TAG_Const.DATASET, stack);
      }

      // For example, inside set A whose last record is R, the new set becomes a detail set of R. A
      // must already hold at least one record at this point.
      if (stack.size() > 0)
      {
         FX_DataSet ds = stack.peek();
         FX_Record rec = (FX_Record) ds.getRecords().lastElement();
         rec.addDetailSet(dsR);
      }
      else
      {
         dm.addDataSet(dsR);
      }

      stack.push(dsR);

      return EVAL_BODY_BUFFERED;
   }

   @SuppressWarnings("unchecked")
   public int doEndTag() throws JspException
   {
      Stack<FX_DataSet> stack = (Stack<FX_DataSet>) pageContext.getAttribute(TAG_Const.DATASET);
      if (null != stack && stack.size() > 0)
      {
         stack.pop();
      }

      return EVAL_PAGE;
   }
}
