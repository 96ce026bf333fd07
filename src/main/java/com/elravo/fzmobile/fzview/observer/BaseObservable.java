/*
 * Keeps a set of observers of any type and ignores duplicate registrations.
 */
package com.elravo.fzmobile.fzview.observer;

import com.elravo.fzmobile.common.Observable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BaseObservable<T> implements Observable<T>
{
 /**
  * The set is copy-on-write, so callers can iterate getObservers while others register or
  * unregister; getObservers hands out this set itself.
  */
 private Set<T> observers = new CopyOnWriteArraySet<T>();
 
 @Override
 public void addObserver(T observer)
 {
  if(!observers.contains(observer))
   observers.add(observer);
 }
 
 public Set<T> getObservers()
 {
  return observers;
 }
 
 @Override
 public void removeObserver(T observer)
 {
  if(observers.contains(observer))
   observers.remove(observer);
 }
}
