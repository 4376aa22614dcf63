package com.welbenex.etp.transaction.queue;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.exception.TransactionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class TransactionQueueINTRDR extends TransactionQueueBase {
	  public static final String DEFAULT_SESSION="intrdr";
	  
	  private static final long serialVersionUID = 1L;
	  private String uri;
	  
	  /**
	   * Ordered card lines of one job; replaceCard does nothing when the index is past the end.
	   */
	  private class Job {
		  ArrayList<String> cards = new ArrayList<String>();
		  
		  public Job(){}
		  
		  public void addCard(String aCard){
			  cards.add(aCard);
		  }
		  
		  public void replaceCard(int index, String aCard){
			  if (index < cards.size()) {
				  cards.remove(index);
				  cards.add(index,aCard);
			  }
		  }
		  
		  /**
		   * Each card is followed by CRLF, e.g. cards "A" and "B" give "A\r\nB\r\n"; an empty job
		   * gives an empty string.
		   */
		  public String allCards(){
			  String allcards="";
			  for (String aCard: cards) {
				  allcards += aCard + "\r\n";
			  }
			  return allcards;
		  }
	  }
	  /**
	   * The last entry is the job that enq and rewrite work on.
	   */
	  private ArrayList<Job> jobs = new ArrayList<Job>();
	  private boolean	 secure=false;
	  private boolean	 prepared=false;
	  
	  /**
	   * Null means the next sequential browse starts at the first job; commit sets it back to
	   * null.
	   */
	  private Integer jobBrowseIndex=null;
	      
	  public TransactionQueueINTRDR(String uri, TransactionEnvironment env) {
		  super();
		  this.env = env;
		  if (uri == null) {
			  uri = "http://localhost:8080/jes/submit";
		  }
		  this.uri = uri;
		  if (uri.startsWith("https://")) {
			  this.secure=true;
		  } else if (uri.startsWith("http://")) {
			  this.secure=false;
		  }
	  }
	  
	  
	  /**
	   * Number of jobs held.
	   */
	  @Override
	  public int size() {
		  return jobs.size();
	  }
	  
	  /**
	   * Clear out the Jobs.
	   */
	  @Override
	  public void delete(boolean transientData) { // Include Non-Transaction Transients
		  jobs = new ArrayList<Job>();
	  }
	  
	  /**
	   * Prepare to run jobs
	   */
	  @Override
	  public void open() {
		  super.open();
		  // Ensures an empty job is ready for cards without stacking a second empty job when the
		  // last one is already empty.
		  if (jobs.size() == 0) {
			  jobs.add(new Job());
		  } else if (jobs.get(jobs.size()-1).cards.size() > 0){
			  jobs.add(new Job());
		  }
	  }

	  /**
	   * Start a new empty job if the current one has cards
	   */
	  @Override
	  public void close(){
		  super.close();
		  if (jobs.size() > 0 && jobs.get(jobs.size()-1).cards.size() > 0){
			  jobs.add(new Job());
		  }
	  }
	  
	  @Override
	  public Object deq(boolean noSuspend){
		  if (jobs.size() > 0) {
			  // An empty job is removed too and gives an empty body; getBytes uses the platform
			  // default charset, whereas enq decoded with UTF-8.
			  Job deqJob = jobs.remove(0);
			  return new QueueMessage(deqJob.allCards().getBytes());
		  }
		  return null;
	  }
	  
	  @Override
	  public Object browse(boolean noSuspend) {
		  if (jobBrowseIndex == null) {
			  jobBrowseIndex = 0;
		  }
		  if (jobBrowseIndex < jobs.size()) {
			  Job browseJob = jobs.get(jobBrowseIndex++);
			  return new QueueMessage(browseJob.allCards().getBytes());
		  }
		  return null;
	  }
	  
	  @Override
	  public Object browse(boolean noSuspend, int itemNumber){
		  if (itemNumber < jobs.size()) {
			  Job browseJob = jobs.get(itemNumber);
			  jobBrowseIndex = itemNumber + 1;
			  return new QueueMessage(browseJob.allCards().getBytes());
		  }
		  return null;
	  }
	  
	  @Override
	  public void prepare(){
		  super.prepare();
		  prepared = true;
	  }
	  
	  /**
	   * Loop the Jobs and submit each one to the internal reader.
	   */
	  @Override
	  public void commit(){
		  if (!prepared) {
			  prepare();
		  }
		  super.commit();
		  
		  // Locks the list object held on entry; the field is replaced with a new list at the end
		  // of the block.
		  synchronized (jobs) {
		      for(Job aJob: jobs) {
		    	  URL url;
		    	  try {
		    		  // A malformed URI throws with code 16 and reason 1 before any request for
		    		  // this job.
		    		  url = new URL(uri);
		    	  } catch (MalformedURLException e) {
		    		  throw new TransactionException(e, 16, 1);
		    	  }
		    	  HttpURLConnection huc = null;
		          HttpsURLConnection shuc = null;
		          // Jobs with no cards, such as the empty job open or close leaves behind, send no
		          // request.
		          if (aJob.cards.size()>0) {
		        	  String encodedData = "deck=" + aJob.allCards();
		        	  try { 
		        		  StringBuilder result = new StringBuilder();

		        		  OutputStream os = null;
		        		  BufferedReader br = null; 
		        		  if (this.secure) {
			        		  // SSL Handler...
			        		  shuc = (HttpsURLConnection) url.openConnection();
			        		  shuc.setRequestMethod("POST");
			        		  shuc.setDoOutput(true);
			        		  shuc.setDoInput(true);
			        		  shuc.setRequestProperty("Content-Type", "text/plain"); 
			        		  shuc.setRequestProperty("Content-Length", String.valueOf(encodedData.length()));
			        		  // Request method and headers are set before connect because
			        		  // HttpURLConnection rejects them once connected.
			        		  shuc.connect();
			        		  os = shuc.getOutputStream();
		        		  } else {
		        			  huc = (HttpURLConnection) url.openConnection();
		        			  huc.setRequestMethod("POST");
		        			  huc.setDoOutput(true);
		        			  huc.setDoInput(true);
		        			  huc.setRequestProperty("Content-Type", "text/plain");
		        			  huc.setRequestProperty("Content-Length", String.valueOf(encodedData.length()));
		        			  huc.connect();
		        			  os = huc.getOutputStream();
		        		  }
		        		  
		        		  os.write(encodedData.getBytes());
		        		  os.flush();
		        		  
		        		  if (this.secure) {
		        			  // Reading the response completes the request; an IOException here or
		        			  // during the write becomes a TransactionException with code 16 and
		        			  // reason 2.
		        			  br = new BufferedReader(new InputStreamReader(shuc.getInputStream()));
		        		  } else {
		        			  br = new BufferedReader(new InputStreamReader(huc.getInputStream()));
		        		  }
		        		  String line;
		        		  while((line=br.readLine())!=null){
		        			  result.append(line+'\n');
		        		  }
		        		  if(LogSetup.IS_LOGGING){
		        			  LogSetup.LOGGER.finer("INTRDR Job Queued=\n" + result);
		        		  }
		        		  // Cards are cleared only after the response is read, so if a later job
		        		  // fails, jobs already sent are skipped when commit is called again.
		        		  aJob.cards.clear();
		        	  } catch(IOException e){
		        		  throw new TransactionException(e, 16, 2);
		        	  } finally {
		        		  if (shuc != null) {
		        			  shuc.disconnect();
		        		  }
		        		  if (huc != null) {
		        			  huc.disconnect();
		        		  }
		        	  }
		          }
	          }
		      // Reached only when every job was posted; a failure leaves the job list and browse
		      // position as they were.
		      jobs = new ArrayList<Job>();
		      jobBrowseIndex = null;   
		  }
	  }
	  
	  /**
	   * Commit the queued jobs; the passed Object is not used.
	   */
	  public void commit(Object msg){
		  if (!prepared) {
			  prepare();
		  }
		  super.commit();
		  commit();
	  }
	  
	  /**
	   * Enqueue a card (the value)
	   */
	  @Override
	  public int enq(Object value) { // Return item number
		  // The value must be a QueueMessage with a byte[] body, otherwise the casts throw; the
		  // result is always 0.
		  QueueMessage qm = (QueueMessage)value;
		  byte[] ba = (byte[])qm.getBody();
		  String aCard;
		  try {
			  aCard = new String (ba, "UTF-8");
		  } catch (UnsupportedEncodingException e) {
			  return 0;
		  }
		  if (aCard.startsWith("/*EOF")) {
			Job newJob = new Job();
			jobs.add(newJob);
		  } else {
			  if (jobs.size()==0) {
				  Job newJob = new Job();
				  jobs.add(newJob);
			  }
			  Job currentJob = jobs.get(jobs.size()-1);
			  currentJob.addCard(aCard);
		  }
		  return 0;
	  }
	  
	  /**
	   * itemNumber indexes the cards of the last job only; with no jobs or an index past its end
	   * nothing changes, and 0 is returned.
	   */
	  public int rewrite(int itemNumber, Object value) { // Return item number
		  QueueMessage qm = (QueueMessage)value;
		  byte[] ba = (byte[])qm.getBody();
		  if (jobs.size() > 0) {
			  Job currentJob = jobs.get(jobs.size()-1);
			  if (itemNumber < currentJob.cards.size()) {
				  try {
					  currentJob.replaceCard(itemNumber, new String(ba,"UTF-8"));
				  } catch (UnsupportedEncodingException e){}
			  }			  
		  }
		  return 0;
	  }
}
