package cn.velsazo.security.service;

import android.app.Service;

/**
 *  基类service  
 *
 */
public abstract class BaseService extends Service {
}
