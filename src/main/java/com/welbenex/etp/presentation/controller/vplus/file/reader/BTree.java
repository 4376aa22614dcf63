package com.welbenex.etp.presentation.controller.vplus.file.reader;

import java.util.Vector;

/**
 * This class is used to implement a BTree for the VFormReader class.
 * <p>
 * Each tree holds a list of nodes, each with a key and an optional left child
 * holding smaller keys, plus an optional right child holding keys greater than
 * all keys of the tree. Keys are expected to be unique and added in their natural
 * (alphabetical) order.
 * <p>
 * The tree maintains a current seek pointer (the current tree and the current tree
 * node). The current key can be accessed via getCurrentKey(), the current record
 * number via getCurrentRecordNumber() and the current record length via
 * getCurrentRecordLength().
 * <p>
 * Seeks can be made with seekToBeginning(), seekToEnd(), seekNext(), seekPrevious()
 * and seek().
 *
 * @see VFormReader
 */
public class BTree
{
	//for debugging
	public static final boolean debugMode = false;
	private static void debug( String s )
	{
		System.out.println("BTree: " + s);
	}

	/**
	 * Stays null until the first addKey, so code reading a tree that may be empty has to check it.
	 */
	Vector<BTreeNode> nodes = null;
	BTree rightChild = null;
	BTree parent = null;
	/**
	 * Shared seek pointer. A null currentTreeNode means the pointer is not on any record.
	 */
	BTree currentTree = null;
	BTreeNode currentTreeNode = null;
	BTree savedTree = null;
	BTreeNode savedTreeNode = null;

	/**
	This is the constructor method.
	*/
	public BTree() 
	{
		// A new tree points at itself but at no node, so seekNext and seekPrevious return false
		// until a seek positions it.
		currentTree = this;
	}

	/**
	This method is used to save the current location of the tree seek pointer for
	later retrieval.	 
	*/
	public void saveLocation()
	{
		savedTree = currentTree;
		savedTreeNode = currentTreeNode;
	}

	/**
	This method is used to restore the currently saved location of the tree seek pointer.
	*/
	public void restoreLocation()
	{
		currentTree = savedTree;
		currentTreeNode = savedTreeNode;
	}
	

	/**
	This method is used to add the specified key to this tree. Note that all keys in a
	single tree must be unique. No check is made to prevent duplicate keys. There is no
	guarantee on the behavior of the tree if duplicates are used.
	<p>
	@param leftChild	The left child of the node this key will be added to
	@param key			The actual key
	@param recordNumber	The record number to associate with this key in the tree
	@param recordLength	The record length to associate with this key in the tree
	*/
	public void addKey(BTree leftChild, String key, int recordNumber, int recordLength)
	{
		if (nodes == null)
			nodes = new Vector<BTreeNode>();
		
		// Nodes keep insertion order and are never sorted, so searches find the right node only if
		// keys are added in ascending order.
		nodes.addElement(new BTreeNode(leftChild, key, recordNumber, recordLength));
		
		//if there is a leftchild
		if (leftChild != null)
		{
			//set child's parent
			leftChild.setParent(this);
		}
	}

	/**
	This method is used to set the right child for the current tree.
	<p>
	@param	rightChild A BTree object which is to be the right child
	*/
	public void setRightChild(BTree rightChild)
	{
		// The parent link is set here too, so the right child can be left again by climbing.
		this.rightChild = rightChild;

		//if there is such a thing as a right child
		if (rightChild != null)
		{
			//then set that child's parent
			rightChild.setParent(this);
		}
	}

	/**
	This method is used to set the Parent for the current tree.
	<p>
	@param parent A BTree object which is to be the parent
	*/
	public void setParent(BTree parent)
	{
		this.parent = parent;
	}

	/**
	This method returns the leftmost child node in the current BTree.
	<p>
	@return a BTreeNode object
	*/
	public BTreeNode getLeftmostChildNode()
	{
		if (nodes != null)
		{
			if (nodes.size() > 0)
				return((BTreeNode)nodes.elementAt(0));
		}
		return null;
	}

	/**
	This method returns the rightmost child node in the current BTree.
	<p>
	@return a BTreeNode object
	*/
	public BTreeNode getRightmostChildNode()
	{
		if (nodes != null)
		{
			//if there are nodes
			if (nodes.size() > 0)
			{
				//return the rightmost node
				return((BTreeNode)nodes.elementAt(nodes.size() - 1));
			}
		}

		return null;
	}


	/**
	This method is used to seek the rightmost child at the specified tree passed in. 
	The current tree and current tree node environment variables are updated and can 
	be accessed after this method is called.
	<p>
	@param tree The tree for which to seek to the rightmost child
	*/
	public void seekToRightmostChild(BTree tree)
	{
		// A null tree leaves the pointer where it was.
		if (tree == null)
			return;

		// The child seeks with its own pointer, which changes as a side effect; the result is then
		// copied here.
		tree.seekToEnd();

		currentTree = tree.currentTree;
		currentTreeNode = tree.currentTreeNode;
	}

	/**
	This method is used to seek the leftmost child at the specified tree passed in. 
	The current tree and current tree node environment variables are updated and can 
	be accessed after this method is called.
	<p>
	@param tree The tree for which to seek to the leftmost child
	*/
	protected void seekToLeftmostChild(BTree tree)
	{
		if (tree == null)
			return;

		tree.seekToBeginning();

		currentTree = tree.currentTree;
		currentTreeNode = tree.currentTreeNode;
	}

	/**
	This method is used to seek to the beginning (leftmost child) of this tree.
	The current tree and current tree node environment variables are updated and can be 
	accessed after this method is called.
	*/
	public void seekToBeginning()
	{
		currentTree = this;

		// Follows the leftmost node's left child down to a node without one, which holds the
		// smallest key. If a tree on the way has no nodes, currentTreeNode ends up null.
		do
		{
			currentTreeNode = currentTree.getLeftmostChildNode();

			if (currentTreeNode != null)
			{
				if (currentTreeNode.leftChild != null)
				{
					currentTree = currentTreeNode.leftChild;
				}
				else
				{
					break;
				}
			}
			else
			{
				break;
			}
		} 
		while(true);
	}

		
	/**
	This method is used to seek to the end (rightmost child). The current tree and 
	current tree node environment variables are updated and can be accessed after 
	this method is called.
	*/
	public void seekToEnd()
	{
		currentTree = this;
		currentTreeNode = null;

		//follow the right children down to the rightmost tree
		while (currentTree.rightChild != null)
		{
			currentTree = currentTree.rightChild;
		}

		//if there is such a thing as a rightmost
		int nodeIndex = currentTree.nodes.size() - 1;
		if (nodeIndex >= 0)
		{
			currentTreeNode = (BTreeNode)currentTree.nodes.elementAt(nodeIndex);
		}
	}

	/**
	This method seeks to the next record in the tree and returns true if such a record exists
	and false otherwise. The current tree and current tree node environment variables are 
	updated if the method succeeds and can be accessed after this method is called.
	@return a boolean value indicating whether this method succeeded
	*/
	public boolean seekNext()
	{
		//if currently positioned on a treenode
		if (currentTreeNode != null &&
			currentTree != null &&
			currentTree.nodes != null)
		{
			//get the index of the current node in the tree
			int nodeIndex = currentTree.nodes.indexOf(currentTreeNode);
			++nodeIndex;
			//if there is a next tree node 
			if (nodeIndex < currentTree.nodes.size())
			{
				//get the next node in this tree
				BTreeNode node = (BTreeNode)currentTree.nodes.elementAt(nodeIndex);

				//if there is a leftchild for this next node, then seek into the next leftchild
				if (node.leftChild != null)
				{
					//seek to the leftmost child
					node.leftChild.seekToBeginning();

					//set the current tree details 
					currentTreeNode = node.leftChild.currentTreeNode;
					currentTree = node.leftChild.currentTree;
					return(true);
				}
				else
				{
					//seeking to the next node really is seeking to next node in this tree
					currentTreeNode = node;
					return(true);
				}
			}
			else
			{
				//else, no next node in this tree, so seek to the beginning of the
				//right child
				if (currentTree.rightChild != null)
				{
					BTree tree = currentTree.rightChild;
					tree.seekToBeginning();

					//set the current tree details
					currentTree = tree.currentTree;
					currentTreeNode = tree.currentTreeNode;
					return(true);
				}	
				else
				{
					//else, this is the rightmost child, so find the first parent
					//holding this tree as a left child; that parent node is the next one

					//get the current tree and try to find the parent
					BTree tempTree = currentTree;
					while(tempTree.parent != null)
					{
						BTree parent = tempTree.parent;

						//loop through the parent's nodes
						for (int i = 0; i < parent.nodes.size(); ++i)
						{
							//get the current node for this parent
							BTreeNode node = (BTreeNode)parent.nodes.elementAt(i);

							//if the leftChild of this current node of the parent is the 
							//current tree
							if (node.leftChild == tempTree)
							{
								currentTree = tempTree.parent;
								currentTreeNode = node;
								return(true);
							}
						}

						//else, go up to the grandparent until no parents left
						tempTree = tempTree.parent;
					}
				
					//else, this was the rightmost parent and then this node cannot exist (yet)
					return(false);
				}
			}
		}

		return(false);
	}

	/**
	This method seeks to the previous record in the tree and returns true if such a record 
	exists and false otherwise. The current tree and current tree node environment variables
	are updated if the method succeeds and can be accessed after this method is called.
	@return a boolean value indicating whether this method succeeded
	*/
	public boolean seekPrevious()
	{
		//if currently positioned on a treenode
		if (currentTreeNode != null 
			&&
			currentTree != null)
		{
			//if the node has a leftchild
			if (currentTreeNode.leftChild != null)
			{
				//remember this for later
				BTree previousTree = currentTreeNode.leftChild;

				//go the end of the left tree
				currentTreeNode.leftChild.seekToEnd();

				//set the current tree ptr
				currentTree = previousTree.currentTree;
				currentTreeNode = previousTree.currentTreeNode;
				return(true);
			}

			//get the index of the current node in the tree
			int nodeIndex = currentTree.nodes.indexOf(currentTreeNode);
			// With no left child, nothing lies between the previous sibling and this node, so the
			// sibling itself is the previous record.
			--nodeIndex;
			//if there is a previous index 
			if (nodeIndex >= 0)
			{
				//get the previous node in this tree
				currentTreeNode = (BTreeNode)currentTree.nodes.elementAt(nodeIndex);

				//seeking to the previous node really is seeking to prev node in this tree
				return(true);
			}
			else
			{
				//else, no prev node in this tree, so look for the previous node among
				//the parents

				//get the current tree and try to find the parent
				BTree currentParentTree = currentTree;
				parentLoop:
				while(currentParentTree.parent != null)
				{
					BTree parent = currentParentTree.parent;

					//seek through the parents child nodes
					for (int i = 0; i < parent.nodes.size(); ++i)
					{
						//get the current node for this parent
						BTreeNode node = (BTreeNode)parent.nodes.elementAt(i);

						//if the leftChild of this current node of the parent is the 
						//current tree
						if (node.leftChild == currentParentTree)
						{
							//if it was the leftmost node (i == 0) of the parent then 
							//the previous node must be looked for further up
							if (i == 0)
							{
								//reset and look at the parent's parent then
								currentParentTree = parent;
								continue parentLoop;
							}
							else
							{
								//found this parent's previous treenode
								--i;
								node = (BTreeNode)parent.nodes.elementAt(i);
								currentTree = parent;
								currentTreeNode = node;
								return(true);
							}
						}
					}

					//the current tree is not a left child, so it is the parent's right
					//child and the previous node is the parent's last node
					currentTree = parent;
					currentTreeNode = parent.nodes.elementAt(parent.nodes.size() - 1);
					return(true);
				}
				
				//else, this was the leftmost parent and then this node cannot exist 
				return(false);
			}
		}

		return(false);
	}

	
	/**
	This method looks in the nodes of the current tree for the first key greater than or
	equal to the specified key and makes its node the current tree node.
	<p>
	@param key The key for which to look for a match in the current tree
	@return the index of the found node, the number of nodes if there is none (the current
	tree node is then null), or -1 if the current tree has no nodes
	*/
	public int seekToKeyPositionInNode(String key)
	{
		//if we have no nodes, this is an empty leaf
		if (currentTree.nodes == null)
			return (-1);

		//reset environment variables
		currentTreeNode = null;

		//seek through the nodes looking for a node which is greater than or equal to the 
		//key being searched for
		int i;
		for (i = 0; i < currentTree.nodes.size(); i++)
		{
			//if the current node (i.e. current iteration) is greater than or equal to
			//the key, stop here
			if (((BTreeNode)currentTree.nodes.elementAt(i)).key.compareTo(key) >= 0)
			{
				break;
			}
		}

		//if we have not found a node greater than or equal to searched key, then
		//the seek has failed
		if (i == currentTree.nodes.size())
			return (i);

		//set the node for future reference
		currentTreeNode = (BTreeNode)currentTree.nodes.elementAt(i);

		return (i);
	}

	/**
	This method is used to seek to the specified key in the tree.
	<p>
	@param key The key to seek to
	@return the success (true) or failure (false) of the seek.
	*/
	public boolean seek(String key)
	{
		//if there is no key to search for
		if (key == null)
			return(false);

		// Each recursive seek runs on the child's own pointer, and the result is copied into this
		// tree afterwards.
		BTree tree = this;
		//reset the ptrs of this tree
		currentTree = tree;

		//seek through the nodes looking for a node which is greater than or equal to the 
		//key being searched for
		int i = seekToKeyPositionInNode(key);
		if (i < 0)
			return (false);

		//if we have not found a node greater than or equal to searched key, then
		//continue the seek in the right child (if there is one)
		if (i == tree.nodes.size())
		{
			//if there is no right child
			if (tree.rightChild == null)
			{
				//resets
				currentTreeNode = null;

				//the node doesn't exist if we have no right child
				return(false);
			}
			else
			{
				//recurse the rightchild
				BTree rightTree = tree.rightChild;
				boolean flag = rightTree.seek(key);

				//reset node and object references
				tree = rightTree;
				currentTree = tree.currentTree;
				currentTreeNode = tree.currentTreeNode;
				return(flag);
			}
		}

		//if no node was found, the seek has failed
		if (currentTreeNode == null)
			return (false);

		//if this is an exact match, return true
		if (key.compareTo(currentTreeNode.key) == 0)
		{
			//found an exact match, the seek succeeded
			return(true);
		}
		else //there was no exact match
		{
			//if there is no leftChild then the seek has failed.
			if(currentTreeNode.leftChild == null)
			{
				return(false);
			}
			else //there is a left child so search further
			{
				BTree leftTree = currentTreeNode.leftChild;
				boolean flag = leftTree.seek(key);

				//if the match failed, and we dont have a node, then the match failed
				if (!flag && (leftTree.currentTreeNode == null))
				{
					return (false);
				}

				//set the node and object references
				tree = leftTree;
				currentTree = tree.currentTree;
				currentTreeNode = tree.currentTreeNode;
				return(flag);
			}
		}
	}

	/**
	This method is used to return the current key as a String
	@return The current key
	*/
	public String getCurrentKey()
	{
		if (currentTreeNode == null)
			return null;

		return(currentTreeNode.key);
	}

	/**
	This method is used to get the current record number as an int
	@return The current record number
	*/
	public int getCurrentRecordNumber()
	{
		// Returns -1 when no record is current. getCurrentRecordLength does the same.
		if (currentTreeNode == null)
			return(-1);

		return(currentTreeNode.recordNumber);
	}

	/**
	This method is used to get the current record length as an int
	@return The current record length
	*/
	public int getCurrentRecordLength()
	{
		if (currentTreeNode == null)
			return(-1);

		return(currentTreeNode.recordLength);
	}

	/**
	This method returns a String representation of this BTree object.
	<p>
	@return The String representation of this object
	*/
	public String toString()
	{
		// An empty tree prints as "". For keys A and B the first line is "[ 0 : A: 1 : B: 2 ]".
		// Each child line is prefixed with its node index, and the right child uses the node
		// count.
		if (nodes == null || nodes.size() == 0)
		{
			return "";
		}
		int i = 0;
		BTreeNode node;
		String s = "";
		String newline = System.getProperty("line.separator");

		s += "[ ";
		for ( ; i < nodes.size(); ++i)
		{
			s += i + " : " + ((BTreeNode)nodes.elementAt(i)).key + ": ";
		}
		if (i > 0)
		{
			s += i;
		}
		s += " ]" + newline;

		for (i = 0; i < nodes.size(); ++i)
		{
			node = (BTreeNode)nodes.elementAt(i);
			if (node.leftChild != null)
			{
				s += i + " : " + node.leftChild.toString() + newline;
			}
		}
		if (rightChild != null)
		{
			s += i + " : " + rightChild.toString() + newline;
		}
		return( s );
	}

	/**
	This method is used to get a description of this node in the BTree.
	<p>
	@param tree The tree for which a description is desired.
	@return The String description of the tree node
	*/
	public String getTreeNodeDescription(BTree tree)
	{
		if (tree.nodes == null)
		{
			return("");
		}
		String desc = "";
		String s;

		int size = nodes.size();
		size--;
		for (int i = 0; i < size; ++i)
		{
			s = "" + nodes.elementAt(i);
			if (s.length() > 2)
			{
				s = s.substring(0, 2);
			}
			desc += s;
			if (i < size-1)
			{
				desc += " : ";
			}
		}

		return( desc );
	}

	/**
	 * Inner (non-static) class. Its left child holds keys smaller than this node's key.
	 */
	class BTreeNode
	{
		String key = null;
		int recordNumber;
		int recordLength;
		BTree leftChild = null;
		
		public BTreeNode(BTree leftChild, String key, int recordNumber, int recordLength)
		{
			this.leftChild = leftChild;
			this.key = key;
			this.recordNumber = recordNumber;
			this.recordLength = recordLength;
		}

		/**
		This method returns a String representation of this BTreeNode object.
		<p>
		@return The String representation of this object
		*/
		public String toString()
		{
			return( key );
		}
	}
}
