/*
 * Lets a list walk down and back up a tree of lists. The currently shown list backs getCount and
 * getItem; moveToSubListOnItem pushes it onto a stack and shows the child list from getItemSubList
 * unless isItemLeaf says the item has none, and moveToParent pops back. The stack depth is the
 * current level, and moveToRoot clears the stack and shows the list given to setRootList.
 */
package com.taobao.mobile.taoaddictive.adapter;

import android.widget.BaseAdapter;

import java.util.List;
import java.util.Stack;

public abstract class NavigatorAdapter<T>extends BaseAdapter {
	// 用于存放用户在节点中漫游经过的父节点列表
	private Stack<List<T>> parentStack = new Stack<List<T>>();
	// 记录从根节点以来到现在所在的节点
	private List<T> onShowList;
	// 根节点
	private List<T> rootList; 	

	/**
	 * 获取当前节点的层级
	 * @return 当前级别
	 */
	public int getCurrentShowLevel() {
		// 0 at the root; each successful descent adds one.
		return (parentStack != null && !parentStack.isEmpty())  
			? parentStack.size() : 0;		
	}
		
	public void setRootList(List<T> roots) {
		rootList = roots;
	}
	
	/**
	 * Changes the shown list without touching the stack, so the level stays the same.
	 */
	public void setOnShowList(List<T> list) {
		onShowList = list;
	}
	
	/**
	 * 跳转到根节点目录
	 */
	public void moveToRoot() {
		onShowList = rootList;
		parentStack.removeAllElements(); //清空所有记录
	}
	
	/**
	 * 回到上一级树目录
	 * @return 是否成功回到了上一级（已在根目录时返回false）
	 */
	public boolean moveToParent() {
		if (parentStack != null && !parentStack.isEmpty()) {
			onShowList = parentStack.pop();
			return true;
		}
		return false;
	}
	
	/**
	 * 逐级弹出父节点，直到回到最底层记录的节点
	 */
	public void moveStackToRoot() {
		// Pops until the stack is empty, leaving the oldest saved list shown; a null entry ends
		// the walk with the list popped before it still shown and older entries left on the stack.
		while(!parentStack.isEmpty()) {
			List<T> tmp = parentStack.pop();
			if (tmp == null) {
				break;
			}else {
				onShowList = tmp;
			}
		}
	}
	
	/**
	 * 向下一级树结构移动
	 * @param position 点击的项目位置
	 * @return 点击的Item是否有下级目录
	 */
	public boolean moveToSubListOnItem(int position){
        if (isItemLeaf(position)) {
        	return false;
        }
		// The current list is saved before being replaced so moveToParent can restore it.
		parentStack.push(onShowList);
		onShowList = getItemSubList(position);
		return true;
	}

	@Override
    public int getCount() {
		return (onShowList != null && ! onShowList.isEmpty())
			? onShowList.size() : 0 ;
    }
	
	@Override
    public T getItem(int position) {
		// Null only when nothing is shown; otherwise the position must be inside the shown list.
		return (onShowList != null && ! onShowList.isEmpty())
		? onShowList.get(position) : null;
    }
	
	/**
	 * 获得该项目的下级项目列表
	 * @param position
	 * @return
	 */
	public abstract List<T> getItemSubList(int position);
	
	/**
	 * 判断列表中的项是否为叶子节点
	 * @param position 对应项的索引值
	 * @return 是否为叶子节点
	 */
	public abstract boolean isItemLeaf(int position);
}
