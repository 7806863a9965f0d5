// Stand-in for the platform interface br.com.meldaria.jape.vo.EntityVO: the value object of an entity row.
package br.com.meldaria.jape.vo;

public interface EntityVO {
}
