/*
 * Computes a default value by running a script each time provide is called. The named JSR-223
 * engine is looked up afresh on every call, and the given map is exposed to the script as its
 * bindings.
 */
package com.drarenor.aiready.smartcompute.torridity.metadata;

import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleBindings;

/**
 * 基于脚本的默认值 Provider 实现。
 *
 * <p>此提供程序使用脚本引擎动态计算默认值。
 * 支持任何 JSR-223 兼容的脚本引擎。</p>
 *
 * @see DefaultValueProvider
 */
public class ScriptDefaultProvider implements DefaultValueProvider {
    private final String engineName;
    private final String script;
    private final Map<String, Object> bindings;

    /**
     * 创建一个新的脚本默认值 Provider。
     *
     * @param engineName 脚本引擎名称
     * @param script 要执行的脚本源代码
     * @param bindings 传递给脚本的变量绑定
     */
    public ScriptDefaultProvider(String engineName, String script, Map<String, Object> bindings) {
        this.engineName = engineName;
        this.script = script;
        this.bindings = bindings;
    }

    @Override
    public Object provide() {
        ScriptEngine engine = new ScriptEngineManager().getEngineByName(this.engineName);
        // An unknown engine name fails only when a value is requested, not at construction.
        if (engine == null) {
            throw new IllegalStateException("脚本引擎不可用: " + this.engineName);
        }
        try {
            return engine.eval(this.script, new SimpleBindings(this.bindings));
        } catch (Exception ex) {
            throw new IllegalStateException("执行脚本默认值失败", ex);
        }
    }
}
