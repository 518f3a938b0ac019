SELECT COUNT(1)
FROM TCBLOT LOT
WHERE LOT.CODEMP = :CODEMP
  AND LOT.NUMLOTE = :NUMLOTE
  AND LOT.REFERENCIA BETWEEN TRUNC(:DTINICIAL, 'MM') AND :DTFINAL
  AND NVL(LOT.TOTLOTE, 0) <> (SELECT NVL(SUM(LAN.VLRLANC), 0)
                                FROM TCBLAN LAN
                               WHERE LAN.CODEMP = LOT.CODEMP
                                 AND LAN.REFERENCIA = LOT.REFERENCIA
                                 AND LAN.NUMLOTE = LOT.NUMLOTE
                                 AND LAN.TIPLANC = 'D')
